// Stand-in for the ad SDK's AdlibManager, the by-hand form of AdlibActivity: it serves no ad;
// the container is collapsed and an interstitial request shows nothing.
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class AdlibManager {
	private Context context;

	public void onCreate(Context context) {
		this.context = context;
	}

	public void onResume(Context context) {
	}

	public void onPause(Context context) {
	}

	public void onDestroy(Context context) {
		this.context = null;
	}

	public void setAdlibKey(String key) {
	}

	public void setAdsContainer(int viewId) {
		if (context instanceof Activity) {
			View container = ((Activity) context).findViewById(viewId);
			if (container != null) {
				container.setVisibility(View.GONE);
			}
		}
	}

	public void loadFullInterstitialAd(Context context) {
	}
}
