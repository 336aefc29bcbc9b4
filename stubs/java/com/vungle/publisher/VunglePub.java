// Stand-in for Vungle's publisher SDK (VunglePub): no video ads; playAd tells the listener
// onAdUnavailable.
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {
	private static final VunglePub INSTANCE = new VunglePub();

	private EventListener listener;

	public static VunglePub getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String appId) {
	}

	public void setEventListeners(EventListener listener) {
		this.listener = listener;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void playAd(AdConfig config) {
		if (listener != null) {
			listener.onAdUnavailable("no ad");
		}
	}
}
