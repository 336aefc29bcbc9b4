// Stand-in for the Google Maps v1 add-on's Overlay: something a MapView holds in its overlay
// list. It draws nothing; a tap on the map is offered to it as a GeoPoint.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * A tap on the map at p; true when this overlay handled it, so no overlay below sees it.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
