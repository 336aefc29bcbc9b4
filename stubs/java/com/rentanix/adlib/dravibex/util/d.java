// Stand-in for the ad SDK's 3D logger d: a trace, b debug, c info, d warning, e error, written to
// android.util.Log.
package com.rentanix.adlib.dravibex.util;

import android.util.Log;

public class d {
	private static final String TAG = "DRAVIBEX";

	public static void a(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void b(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void c(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
