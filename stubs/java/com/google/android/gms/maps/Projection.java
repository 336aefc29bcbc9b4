// Stand-in for Google Play services' Projection: converts between positions and pixels of the
// map's view for one camera (Mercator projection, 256-pixel tiles).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final int width, height;
	private final double world, cx, cy;

	Projection(int width, int height, LatLng target, float zoom) {
		this.width = width;
		this.height = height;
		this.world = 256.0 * Math.pow(2, zoom);
		this.cx = x(target);
		this.cy = y(target);
	}

	private double x(LatLng p) {
		return (p.longitude / 360 + 0.5) * world;
	}

	private double y(LatLng p) {
		double lat = Math.toRadians(p.latitude);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * world;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(x(location) - cx + width / 2.0),
				(int) Math.round(y(location) - cy + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = (cx + point.x - width / 2.0) / world;
		double y = (cy + point.y - height / 2.0) / world;
		double lng = ((x - 0.5) * 360 % 360 + 540) % 360 - 180;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
		return new LatLng(lat, lng);
	}

	/** What the view shows; all longitudes when the world is narrower than the view. */
	public VisibleRegion getVisibleRegion() {
		LatLng sw = fromScreenLocation(new Point(0, height));
		LatLng ne = fromScreenLocation(new Point(width, 0));
		if (world <= width) {
			sw = new LatLng(sw.latitude, -180);
			ne = new LatLng(ne.latitude, 180);
		}
		return new VisibleRegion(new LatLngBounds(sw, ne));
	}
}
