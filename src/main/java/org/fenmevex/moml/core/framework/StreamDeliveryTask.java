/*
 * Runs on the loader's Handler thread and reads the listener, source id, call context and context
 * straight from the loader's fields.
 */
package org.fenmevex.moml.core.framework;

import java.io.InputStream;

/**
 * Posted by InputStreamLoader to its Handler: hands the stream to the loader's listener, then
 * takes away the lock screen and the busy count the loader put up.
 */
public final class StreamDeliveryTask implements Runnable {
	private final InputStreamLoader loader;
	private final InputStream stream;

	public StreamDeliveryTask(InputStreamLoader loader, InputStream stream) {
		this.loader = loader;
		this.stream = stream;
	}

	@Override
	public void run() {
		try {
			loader.listener.onInputStream(loader.sourceId, loader.callContext, stream);
		} finally {
			loader.momlContext.getApplicationInfo().hideProgressLockScreen("parser.sendInputStream");
			loader.momlContext.getBusyCounter().decrease();
		}
	}
}
