// Stand-in for Google Play services' CameraUpdate: a move of the map's camera to a new centre
// or zoom (the other one stays).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	/** The new centre, or null to keep it. */
	final LatLng target;
	/** The new zoom, or NaN to keep it. */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
