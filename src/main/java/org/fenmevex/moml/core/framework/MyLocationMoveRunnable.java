/*
 * Centres a map control on the position its my-location overlay reports, moving there with
 * animateTo. Both the overlay and the controller are read through the control's static accessors
 * each time it runs.
 */
package org.fenmevex.moml.core.framework;

import com.google.android.maps.GeoPoint;

import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView;

/**
 * Run by a MAPVIEW's MyLocationMove once the device has a fix: centres the map on it.
 */
public final class MyLocationMoveRunnable implements Runnable {
	private final MOMLUIMapView view;

	public MyLocationMoveRunnable(MOMLUIMapView view) {
		this.view = view;
	}

	@Override
	public void run() {
		GeoPoint here = MOMLUIMapView.getMyLocationOverlay(view).getMyLocation();
		MOMLUIMapView.getMapController(view).animateTo(here);
	}
}
