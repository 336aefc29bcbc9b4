/*
 * Keeps one static log listener; notifyLog forwards to it when set and otherwise drops the
 * message, and setting a new one replaces it.
 */
package org.fenmevex.moml.framework.pub.core;

public class MOMLLogHandler {

	private static OnLogListener logListener;
	public static void notifyLog(String alertType, String title, String message) {
		if(logListener!=null) {
			logListener.onLog(alertType,title,message);
		}
	}
	
	public static void setOnLogListenser(OnLogListener listener) {
		logListener=listener;
	}
}
