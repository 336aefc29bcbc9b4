/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message into "null", so Log
 * never receives null.
 */
package com.rennovan.lip.util;

import android.util.Log;

/**
 * 디버그 로그
 */
public class DLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
