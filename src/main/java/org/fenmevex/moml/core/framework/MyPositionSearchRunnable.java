/*
 * Stores the overlay's current fix on the map control as latitude and longitude in degrees, then
 * animates the map to it.
 */
package org.fenmevex.moml.core.framework;

import com.google.android.maps.GeoPoint;

import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView;

/**
 * Run by a MAPVIEW's search for the device's position once there is a fix: keeps it as the
 * control's latitude and longitude and centres the map on it.
 */
public final class MyPositionSearchRunnable implements Runnable {
	private final MOMLUIMapView view;

	public MyPositionSearchRunnable(MOMLUIMapView view) {
		this.view = view;
	}

	@Override
	public void run() {
		GeoPoint here = MOMLUIMapView.getMyLocationOverlay(view).getMyLocation();
		// A GeoPoint holds microdegrees: 35681236 / 1E6 gives 35.681236. Dividing by the double
		// 1E6 keeps the fraction.
		view.setLatitude(here.getLatitudeE6() / 1E6);
		view.setLongitude(here.getLongitudeE6() / 1E6);
		MOMLUIMapView.getMapController(view).animateTo(here);
	}
}
