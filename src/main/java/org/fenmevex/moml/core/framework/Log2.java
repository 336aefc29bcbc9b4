/*
 * Thin wrappers over android.util.Log at debug, info and warning level. String.valueOf turns a
 * null message into the text "null".
 */
package org.fenmevex.moml.core.framework;

import android.util.Log;

/**
 * Writes framework messages to the Android log.
 */
public final class Log2 {
	public Log2() {
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
