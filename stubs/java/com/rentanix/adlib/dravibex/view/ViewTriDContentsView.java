// Stand-in for the ad SDK's 3D engine surface ViewTriDContentsView: no engine runs in it, so it
// draws nothing, sends no notifications and ignores those it gets.
package com.rentanix.adlib.dravibex.view;

import android.content.Context;
import android.view.SurfaceView;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;

public class ViewTriDContentsView extends SurfaceView {

	public ViewTriDContentsView(Context context, OnNotifyListener listener, String enginePath, boolean localEngine) {
		super(context);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void requestRender() {
	}

	public void notify(String key, String value) {
	}

	public void setTouchAdMode(boolean on, float x, float y, float width, float height) {
	}

	public void goToApp(String path, Object extra) {
	}

	public void release() {
	}
}
