// Stand-in for the ad SDK's DravibexAdListener: a 3D ad was received, or failed.
package kr.co.dravibex;

import com.rentanix.adlib.AdError;

public interface DravibexAdListener {
	void onReceiveAd();

	void onFailedToReceiveAd(AdError error);
}
