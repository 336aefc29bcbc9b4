// Stand-in for Google Play services' GoogleMap. It keeps its camera (centre and zoom), map type
// and markers and draws nothing; camera changes are reported on the main thread after the move,
// as the real map does. A tap on a marker that has a title opens its info window (a 200x80
// pixel box above the marker); a tap on that box goes to the info-window click listener.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	/** A marker answers taps in a square of this size standing on its position. */
	private static final int MARKER_SIZE = 40;
	private static final int INFO_WINDOW_WIDTH = 200;
	private static final int INFO_WINDOW_HEIGHT = 80;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = MIN_ZOOM;
	private int mapType = MAP_TYPE_NORMAL;
	private Marker infoWindowMarker;
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap(View view) {
		this.view = view;
	}

	/**
	 * This works from any thread here; the real map throws IllegalStateException off the main
	 * thread.
	 */
	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public final void clear() {
		markers.clear();
		infoWindowMarker = null;
		view.invalidate();
	}

	public final void moveCamera(CameraUpdate update) {
		move(update, null);
	}

	/** The stand-in moves at once; the callback hears of the end with the camera change. */
	public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		// durationMs is ignored, and onCancel is never called, even when a later move comes first;
		// the real map calls onCancel when an animation is interrupted.
		move(update, callback);
	}

	private void move(CameraUpdate update, final CancelableCallback callback) {
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
		}
		view.invalidate();
		handler.post(new Runnable() {
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(getCameraPosition());
				}
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
	}

	public final CameraPosition getCameraPosition() {
		return CameraPosition.fromLatLngZoom(target, zoom);
	}

	public final int getMapType() {
		return mapType;
	}

	public final void setMapType(int type) {
		mapType = type;
		view.invalidate();
	}

	public final Projection getProjection() {
		return new Projection(view.getWidth(), view.getHeight(), target, zoom);
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** A tap at pixel (x, y) of the map's view. */
	void tap(int x, int y) {
		Projection projection = getProjection();
		if (infoWindowMarker != null && markers.contains(infoWindowMarker)) {
			Point p = projection.toScreenLocation(infoWindowMarker.getPosition());
			Rect window = new Rect(p.x - INFO_WINDOW_WIDTH / 2, p.y - MARKER_SIZE - INFO_WINDOW_HEIGHT,
					p.x + INFO_WINDOW_WIDTH / 2, p.y - MARKER_SIZE);
			if (window.contains(x, y)) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
				}
				return;
			}
		}
		infoWindowMarker = null;
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point p = projection.toScreenLocation(marker.getPosition());
			if (marker.isVisible() && new Rect(p.x - MARKER_SIZE / 2, p.y - MARKER_SIZE, p.x + MARKER_SIZE / 2, p.y).contains(x, y)) {
				if (marker.getTitle() != null) {
					infoWindowMarker = marker;
				}
				return;
			}
		}
	}
}
