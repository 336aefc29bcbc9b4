// Stand-in for the ad SDK's base of 3D ad requests (kr.co.dravibex.CookieManager2, which
// DravibexViewRequest extends): the request is the subclass's load.
package kr.co.dravibex;

import com.rentanix.adlib.AdlibConfig;

public abstract class CookieManager2 {

	public abstract void load(AdlibConfig.DravibexType type, DravibexAdListener listener);
}
