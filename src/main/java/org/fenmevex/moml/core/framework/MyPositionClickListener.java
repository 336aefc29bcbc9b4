/*
 * Forwards a click to the map control's myPositionSerch. The clicked view argument is not used;
 * one listener is bound to one map control.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView;

/**
 * A "my position" button of a MAPVIEW: shows the device's position on the map and centres the
 * map on it.
 */
public final class MyPositionClickListener implements View.OnClickListener {
	private final MOMLUIMapView view;

	public MyPositionClickListener(MOMLUIMapView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		view.myPositionSerch();
	}
}
