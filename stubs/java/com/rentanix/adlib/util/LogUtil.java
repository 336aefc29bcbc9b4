// Stand-in for the ad SDK's LogUtil: one logger under the several method names its callers use,
// writing to android.util.Log with the calling class as the tag.
package com.rentanix.adlib.util;

import android.util.Log;

public class LogUtil {
	private static final LogUtil INSTANCE = new LogUtil();

	public static LogUtil getInstance() {
		return INSTANCE;
	}

	private static String tag(Class<?> c) {
		return "ADLIB/" + (c == null ? "?" : c.getSimpleName());
	}

	public void debug(Class<?> c, String msg) {
		Log.d(tag(c), String.valueOf(msg));
	}

	public void info(Class<?> c, String msg) {
		Log.i(tag(c), String.valueOf(msg));
	}

	public void error(Class<?> c, String msg) {
		Log.e(tag(c), String.valueOf(msg));
	}

	public void e(Class<?> c, String msg) {
		error(c, msg);
	}

	public void a(Class<?> c, String msg) {
		debug(c, msg);
	}

	public void b(Class<?> c, String msg) {
		info(c, msg);
	}

	public void a(Class<?> c, Exception e) {
		exception(c, e);
	}

	public void exception(Class<?> c, Exception e) {
		Log.e(tag(c), String.valueOf(e), e);
	}

	public void printException(Class<?> c, Exception e) {
		exception(c, e);
	}

	public void logException(Class<?> c, Exception e) {
		exception(c, e);
	}
}
