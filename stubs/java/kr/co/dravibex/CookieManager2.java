// Stand-in for the ad SDK's base of 3D ad requests (kr.co.dravibex.CookieManager2, which
// DravibexViewRequest extends): requestAd hands the request on to the subclass's load.
package kr.co.dravibex;

import com.rentanix.adlib.AdlibConfig;

public abstract class CookieManager2 {

	public abstract void load(AdlibConfig.DravibexType type, DravibexAdListener listener);

	public void requestAd(AdlibConfig.DravibexType type, DravibexAdListener listener) {
		load(type, listener);
	}
}
