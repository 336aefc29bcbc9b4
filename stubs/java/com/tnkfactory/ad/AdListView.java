// Stand-in for Tnk's offerwall (AdListView): it has no ads, so show() opens nothing and tells the
// listener onFailure(NO_AD).
package com.tnkfactory.ad;

import android.app.Activity;

public class AdListView {
	/** Failure code for "no ad to show". */
	public static final int NO_AD = -1;

	private TnkAdListener listener;

	AdListView() {
	}

	public void setListener(TnkAdListener listener) {
		this.listener = listener;
	}

	public void setTitle(String title) {
	}

	public void setAnimationType(int showAnimation, int closeAnimation) {
	}

	public void show(Activity activity) {
		if (listener != null) {
			listener.onFailure(NO_AD);
		}
	}
}
