// Stand-in for the ad SDK's AdError: the failure kinds handed to onFailedToReceiveAd.
package com.rentanix.adlib;

public enum AdError {
	AD_SDK_LOADING, NO_AD, NETWORK_ERROR, INTERNAL_ERROR,
	DRAVIBEX_NO_ENGINE, DRAVIBEX_NO_PAK, DRAVIBEX_UNSUPPORTED_3D
}
