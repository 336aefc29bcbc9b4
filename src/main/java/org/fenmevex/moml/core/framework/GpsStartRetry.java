package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.object.device.MOMLGpsDevice;

/**
 * Posted by each start of device.gps: when no location provider was enabled then, the start is
 * tried again, until a provider is turned on. A device that did start, or was stopped after
 * starting, or whose context is gone, is left alone.
 */
public final class GpsStartRetry implements Runnable {
	private final MOMLGpsDevice gps;

	public GpsStartRetry(MOMLGpsDevice gps) {
		this.gps = gps;
	}

	@Override
	public void run() {
		if (MOMLGpsDevice.isStarted(gps) || MOMLGpsDevice.getProvider(gps) != null
				|| MOMLContextManager.getInstance().isDestroyedContext(gps.getMomlContext())) {
			return;
		}
		gps.start();
	}
}
