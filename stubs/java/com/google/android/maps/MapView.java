// Stand-in for the Google Maps v1 add-on's MapView. It keeps its centre, zoom level and overlays
// and draws nothing. A tap is offered to the overlays, topmost first, at the GeoPoint under the
// finger (Mercator projection, 256-pixel tiles). Like the real one it can only be made in a
// MapActivity; the API key is not checked.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private ZoomButtonsController zoomButtonsController;
	private GeoPoint center = new GeoPoint(0, 0);
	/**
	 * The view starts over 0,0 at zoom 1. zoomTo always clamps to 1..21, while the real view's
	 * deepest level depends on the map data at the centre.
	 */
	private int zoomLevel = MIN_ZOOM;
	private float downX, downY;

	public MapView(Context context, String apiKey) {
		super(context);
		if (!(context instanceof MapActivity)) {
			throw new IllegalArgumentException("MapViews can only be created inside instances of MapActivity.");
		}
	}

	public MapController getController() {
		return controller;
	}

	public final List<Overlay> getOverlays() {
		return overlays;
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			zoomButtonsController = new ZoomButtonsController(this);
		}
		return zoomButtonsController;
	}

	/** The stand-in shows no zoom controls of its own either way. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/** The stand-in draws no map, so the mode changes nothing it shows. */
	public void setSatellite(boolean on) {
	}

	void moveTo(GeoPoint point) {
		center = point;
		invalidate();
	}

	int zoomTo(int level) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
		return zoomLevel;
	}

	public Projection getProjection() {
		final double world = 256.0 * Math.pow(2, zoomLevel);
		final double cx = x(center, world);
		final double cy = y(center, world);
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				Point p = out != null ? out : new Point();
				p.set((int) Math.round(x(in, world) - cx + getWidth() / 2.0),
						(int) Math.round(y(in, world) - cy + getHeight() / 2.0));
				return p;
			}

			public GeoPoint fromPixels(int px, int py) {
				double x = (cx + px - getWidth() / 2.0) / world;
				double y = (cy + py - getHeight() / 2.0) / world;
				double lng = (x - 0.5) * 360;
				double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
			}
		};
	}

	private static double x(GeoPoint p, double world) {
		return (p.getLongitudeE6() / 1E6 / 360 + 0.5) * world;
	}

	private static double y(GeoPoint p, double world) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * world;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// A move beyond the slop does nothing here, whereas the real MapView pans on a drag;
			// touch never changes this view's centre.
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
		}
		return true;
	}
}
