// Stand-in for the offerwall SDK's session (BrabelorSession): keeps the user id and test flag and
// opens the offerwall screen AdSyncList, whose stand-in service answers with no ads.
package com.brabelor.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class BrabelorSession {
	private static boolean debug;
	private static String userId;
	private static boolean startedAdList;

	public static void init(Context context) {
	}

	public static void setDebug(boolean d) {
		debug = d;
	}

	public static void setMarket(String market) {
	}

	public static void setUserId(String id) {
		userId = id;
	}

	/** Set while the offerwall is starting; AdSyncList clears it. */
	public static void setIsStartedAdList(boolean started) {
		startedAdList = started;
	}

	public static void showAdsyncList(Activity activity, String title) {
		if (startedAdList) {
			return;
		}
		Intent intent = new Intent().setClassName(activity, "com.brabelor.lib.AdSyncList");
		intent.putExtra("com.brabelor.title", title);
		intent.putExtra("com.brabelor.cust_id", userId);
		intent.putExtra("com.brabelor.device_id",
				Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		intent.putExtra("com.brabelor.test", debug);
		startedAdList = true;
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			startedAdList = false;
		}
	}
}
