package org.fenmevex.moml.framework.pub.core;

/**
 * Receives the log messages of MOML applications (see MOMLLogHandler).
 */
public interface OnLogListener {
	/**
	 * @param alertType who logged: "application" or "device"
	 * @param title the log tag
	 * @param message the text
	 */
	void onLog(String alertType, String title, String message);
}
