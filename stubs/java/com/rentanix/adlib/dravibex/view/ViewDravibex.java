// Stand-in for the ad SDK's 3D ad view ViewDravibex: there is no 3D engine, so load() answers
// "4" (device or engine not ready) and the view shows nothing.
package com.rentanix.adlib.dravibex.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Map;

public class ViewDravibex extends View {

	public ViewDravibex(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setActivity(Activity activity) {
	}

	public String load(Activity activity, ViewOnDravibexListener listener, Map<String, String> params, String align) {
		return "4";
	}

	public void replay() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void release() {
	}
}
