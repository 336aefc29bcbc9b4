// Stand-in for the Google Maps v1 add-on's Projection: converts between GeoPoints and pixels of
// the MapView that gave it.
package com.google.android.maps;

import android.graphics.Point;

/**
 * The real interface also has metersToEquatorPixels, which is absent here.
 */
public interface Projection {

	/** The pixel of in on the MapView, in out (or a new Point when out is null). */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
