// Stand-in for the ad SDK's AdlibActivity: an Activity whose ad container stays empty; no ad
// is requested, and the container is collapsed so no empty space is left where the banner went.
package com.rentanix.adlib;

import android.app.Activity;
import android.view.View;

public class AdlibActivity extends Activity {

	public void setAdsContainer(int viewId) {
		View container = findViewById(viewId);
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}
}
