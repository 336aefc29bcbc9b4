package org.fenmevex.moml.framework.pub.core;

import java.io.InputStream;

/**
 * Receives the resource an InputStreamLoader opened, on the thread of the loader's Handler.
 */
public interface InputStreamListener {
	/**
	 * @param sourceId the id the loader was given for the request
	 * @param callContext the call context the loader was given
	 * @param stream the resource, or null when it could not be opened; the listener closes it
	 */
	void onInputStream(String sourceId, CallContext callContext, InputStream stream);
}
