// Stand-in for the ad SDK's 3D ad menu (close, replay and sound buttons): it draws nothing.
package com.rentanix.adlib.dravibex.view;

import android.content.Context;
import android.view.View;

public class ViewDravibexMenu extends View {

	public ViewDravibexMenu(Context context, a owner) {
		super(context);
	}

	public void setClosePath(String assetPath) {
	}

	public void setReplayPath(String assetPath) {
	}

	public void setSoundPath(String assetPath) {
	}

	/** Places the buttons below the given top. */
	public void a(float top) {
	}

	/** Redraws the sound button. */
	public void a() {
	}
}
