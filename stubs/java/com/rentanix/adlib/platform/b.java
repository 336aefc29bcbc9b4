// Stand-in for the ad SDK's platform settings class b: the 3D ad mode (0 = live), like
// SdkConstants.SDK_DRAVIBEX_AD_MODE.
package com.rentanix.adlib.platform;

public class b {
	public static int SDK_DRAVIBEX_AD_MODE = 0;
}
