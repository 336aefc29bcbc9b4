/*
 * Calls the control's onActive when the fragment's activity is created. This happens after the
 * super call, so the control sets up its map only from that point on.
 */
package org.fenmevex.moml.core.framework;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of a MAPVIEW2. Its map exists only once its view is made, so the control is
 * told when the fragment's activity is created and then puts its map type, markers, centre,
 * listeners and zoom on the map.
 */
public final class MapSupportFragment extends SupportMapFragment {
	private final ImageUpdateCallback control;

	public MapSupportFragment(ImageUpdateCallback control) {
		this.control = control;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs each time this callback fires, so the control's set-up may run again.
		control.onActive();
	}
}
