// Stand-in for Tnk's ad SDK session (TnkSession): nothing is reported to a server, no
// interstitial is prepared, and the offerwall it creates has no ads.
package com.tnkfactory.ad;

import android.app.Activity;
import android.content.Context;

public class TnkSession {

	public static void applicationStarted(Context context) {
	}

	public static void actionCompleted(Context context) {
	}

	public static void setUserName(Context context, String userName) {
	}

	public static void prepareInterstitialAd(Activity activity, String logicName) {
	}

	public static AdListView createAdListView(Activity activity, boolean popup) {
		return new AdListView();
	}
}
