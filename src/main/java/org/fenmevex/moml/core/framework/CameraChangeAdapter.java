/*
 * A map camera listener that copies each new camera position into the MOMLUIMapView2 through its
 * static setters and then refreshes the markers.
 */
package org.fenmevex.moml.core.framework;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView2;

/**
 * Keeps a MAPVIEW2's centre and zoom level with its map's camera, and after each move shows the
 * markers that the new view or the distance filter lets through.
 */
public final class CameraChangeAdapter implements GoogleMap.OnCameraChangeListener {
	private final MOMLUIMapView2 view;

	public CameraChangeAdapter(MOMLUIMapView2 view) {
		this.view = view;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		MOMLUIMapView2.setCenterLatitudeValue(view, position.target.latitude);
		MOMLUIMapView2.setCenterLongitudeValue(view, position.target.longitude);
		// The zoom is truncated to a whole level, so 14.9 is stored as 14.
		MOMLUIMapView2.setZoomLevelValue(view, (int) position.zoom);
		// This runs last, so the marker filter sees the new centre and zoom.
		MOMLUIMapView2.refreshMarkers(view);
	}
}
