/*
 * Steps the map's zoom level by one per button press through the map controller. The upper limit
 * depends on whether the control shows the satellite view.
 */
package org.fenmevex.moml.core.framework;

import android.widget.ZoomButtonsController;

import com.google.android.maps.MapView;

import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView;

/**
 * The zoom buttons of a MAPVIEW: one level in or out, never deeper than 20 on the map or 16 on
 * the satellite view, the limits the control keeps for pinches too.
 */
public final class ZoomChangeListener implements ZoomButtonsController.OnZoomListener {
	private final MOMLUIMapView view;

	public ZoomChangeListener(MOMLUIMapView view) {
		this.view = view;
	}

	/**
	 * Showing or hiding the buttons needs no action.
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
	}

	@Override
	public void onZoom(boolean zoomIn) {
		MapView mapView = MOMLUIMapView.getMapView(view);
		int limit = MOMLUIMapView.isSatellite(view) ? 16 : 20;
		int level = mapView.getZoomLevel() + (zoomIn ? 1 : -1);
		// Only the upper limit is applied here. On the satellite view, level 16 plus one gives 17,
		// which is clamped to 16. A step below the lowest level is passed on unclamped.
		MOMLUIMapView.getMapController(view).setZoom(Math.min(level, limit));
	}
}
