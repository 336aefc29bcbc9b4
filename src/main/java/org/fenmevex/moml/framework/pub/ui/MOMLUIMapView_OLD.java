/*
 * Map control built on the Maps v1 MapView. The three-argument constructor creates a MapView with
 * built-in zoom controls, the non-satellite view, zoom 15 and click handling, and adds it as a
 * child; the two-argument constructor creates no map and only applies the "scroll" attribute.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;

import com.google.android.maps.MapView;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class MOMLUIMapView_OLD extends BaseControl {
	private MapView mapView;

	@Override
	protected final String getDefaultAttrValue(String attributeName) {
		return null;
	}

	public MOMLUIMapView_OLD(MOMLContext momlContext, DocumentNode uiElem) {
		super(momlContext, null, uiElem);
		this.mapView = null;

		if (uiElem != null) {
			this.setScrollView(uiElem.getAttrValue("scroll"));
		}
	}

	public MOMLUIMapView_OLD(MOMLContext momlContext, MOMLUIFrameLayout parentView, DocumentNode uiElem) {
		super(momlContext, parentView, uiElem);
		this.mapView = null;

		if (uiElem != null) {
			this.uiElement = uiElem;
			final Context context = this.getWindowContext();

			this.mapView = new MapView(context, "YOUR_MAPS_API_KEY");
			this.mapView.setBuiltInZoomControls(true);
			this.mapView.setSatellite(false);
			this.mapView.setClickable(true);
			this.mapView.getController().setZoom(15);
			this.addView(this.mapView);
		}

	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

}
