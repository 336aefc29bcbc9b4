// Stand-in for the offerwall SDK's LogUtil: debug and error lines to android.util.Log.
package com.brabelor.lib;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "AdSync";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
