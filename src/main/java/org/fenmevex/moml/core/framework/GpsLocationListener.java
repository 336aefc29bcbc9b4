package org.fenmevex.moml.core.framework;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.fenmevex.moml.framework.pub.object.device.MOMLGpsDevice;

/**
 * Receives the fixes of device.gps. A fix becomes the device's last location and ends the
 * polling of GpsPollTask; when the provider in use is turned off, the device goes over to the
 * best provider still enabled.
 */
public final class GpsLocationListener implements LocationListener {
	private final MOMLGpsDevice gps;

	public GpsLocationListener(MOMLGpsDevice gps) {
		this.gps = gps;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			MOMLGpsDevice.setLastLocation(gps, location);
			MOMLGpsDevice.clearUpdatesRequested(gps);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		LocationManager lm = MOMLGpsDevice.getLocationManager(gps);
		if (lm == null || !MOMLGpsDevice.isStarted(gps) || !provider.equals(MOMLGpsDevice.getProvider(gps))) {
			return;
		}
		String next = lm.getBestProvider(new android.location.Criteria(), true);
		if (next != null && !next.equals(provider)) {
			try {
				lm.removeUpdates(this);
				lm.requestLocationUpdates(next, 3000, 10, this);
				MOMLGpsDevice.setProvider(gps, next);
			} catch (SecurityException e) {
				Log2.warn("MOML", "gps provider " + next + " not allowed: " + e.getMessage());
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
