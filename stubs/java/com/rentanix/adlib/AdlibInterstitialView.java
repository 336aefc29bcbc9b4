// Stand-in for the ad SDK's AdlibInterstitialView: a view that gets no ad; start() hides it, so
// it takes no room, and its click listener is never called.
package com.rentanix.adlib;

import android.content.Context;
import android.view.View;

public class AdlibInterstitialView extends View {

	public AdlibInterstitialView(Context context) {
		super(context);
	}

	public void configure(int width, int height) {
	}

	public void start() {
		setVisibility(GONE);
	}

	public void destroy() {
	}

	public void setAdClickListener(View.OnClickListener listener) {
	}
}
