package org.fenmevex.moml.core.framework;

import android.location.Location;
import android.location.LocationManager;

import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.object.device.MOMLGpsDevice;

/**
 * Polls while device.gps waits for its first fix from a slow provider (GPS): every 3 seconds the
 * device takes the newest fix any enabled provider already knows, until a fix arrives through
 * GpsLocationListener, the device is stopped or its context is gone.
 */
public final class GpsPollTask implements Runnable {
	private static final int INTERVAL = 3000;

	private final MOMLGpsDevice gps;

	public GpsPollTask(MOMLGpsDevice gps) {
		this.gps = gps;
	}

	@Override
	public void run() {
		if (!MOMLGpsDevice.isUpdatesRequested(gps) || MOMLContextManager.getInstance().isDestroyedContext(gps.getMomlContext())) {
			return;
		}
		LocationManager lm = MOMLGpsDevice.getLocationManager(gps);
		Location best = MOMLGpsDevice.getLastLocation(gps);
		try {
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			Log2.warn("MOML", "gps poll not allowed: " + e.getMessage());
		}
		if (best != null) {
			MOMLGpsDevice.setLastLocation(gps, best);
		}
		gps.getMomlContext().mainUIHandler.postDelayed(this, INTERVAL);
	}
}
