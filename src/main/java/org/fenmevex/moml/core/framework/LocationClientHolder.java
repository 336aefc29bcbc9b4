/*
 * Holds a client object with its start and stop methods; both calls go through invoke. The fields
 * must be set before either call is made.
 */
package org.fenmevex.moml.core.framework;

import java.lang.reflect.Method;

/**
 * The optional location client component of device.gps, reached by reflection: the client object
 * and its start and stop methods.
 */
public final class LocationClientHolder {
	public Object client;
	public Method startMethod;
	public Method stopMethod;

	public void startUpdates() {
		invoke(startMethod);
	}

	public void stopUpdates() {
		invoke(stopMethod);
	}

	/**
	 * Any exception, including one thrown inside the invoked method, is logged as a warning and
	 * not rethrown.
	 */
	private void invoke(Method method) {
		try {
			method.invoke(client);
		} catch (Exception e) {
			Log2.warn("MOML", "location client " + method.getName() + " failed: " + e);
		}
	}
}
