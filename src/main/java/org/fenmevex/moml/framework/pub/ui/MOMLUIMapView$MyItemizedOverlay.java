package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MOMLUIMapView$MyItemizedOverlay extends ItemizedOverlay {
	private ArrayList items = new ArrayList();


	public MOMLUIMapView$MyItemizedOverlay(MOMLUIMapView view, Drawable defaultMarker) {
		// boundCenter anchors the marker at its centre, while the three-argument constructor
		// anchors it at the bottom centre.
		super(boundCenter(defaultMarker));
	}


	public MOMLUIMapView$MyItemizedOverlay(MOMLUIMapView view, Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));

		MOMLUIMapView.getMapView(view).getController();
	}


	public void addOverlay(OverlayItem overlay) {
		items.add(overlay);
		try {
			// populate() must run after each add so ItemizedOverlay sees the new item; a
			// NullPointerException thrown there is swallowed.
			populate();
		} catch (NullPointerException npe) {
		}
	}

	protected OverlayItem createItem(int i) {
		OverlayItem overlayItem = null;
		try {
			// An out-of-range index yields null instead of throwing.
			overlayItem = (OverlayItem) items.get(i);
		} catch (IndexOutOfBoundsException e) {
		}
		return overlayItem;
	}


	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Shadows are never drawn, whatever the caller asks for.
		super.draw(canvas, mapView, false);

	}


	public int size() {
		return items.size();
	}

}
