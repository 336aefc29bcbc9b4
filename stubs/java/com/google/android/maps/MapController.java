// Stand-in for the Google Maps v1 add-on's MapController: moves the centre and sets the zoom of
// its MapView at once (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point);
	}

	/** Sets the zoom, kept between 1 and the deepest level; returns the level set. */
	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}
}
