/*
 * Turns sensor and location callbacks into calls on its MOMLUIAR parent and into its own drawing.
 * Listeners are registered in onAttachedToWindow only when the parent is an AR view, and they are
 * removed in onDetachedFromWindow. onDraw reads the latest location from a volatile field and the
 * heading set through setHeading. It refills pointCache, the list handed in at construction, so
 * whoever holds that list sees where each point was drawn in the last frame.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ViewParent;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.ui.MOMLUIAR;
import org.fenmevex.moml.framework.pub.ui.MOMLUIARItem;

/**
 * The compass of an AR view: a ring whose red mark points north, with a dot for every AR point
 * in the direction it lies from the device, turned with the heading, and as far out as its
 * distance is against the farthest point.
 *
 * While it is on screen in an AR view it reports the device's compass (the orientation sensor)
 * to the view's HeadingChanged, its acceleration to AccelerationChanged and new locations to
 * LocationUpdated, which runs on a thread of its own since it loads the view's points from the
 * network, one load at a time.
 */
public class CompassView extends android.view.View implements SensorEventListener, LocationListener {
	/** MOMLUIARItem list of the AR view, replaced as a whole under its own lock. */
	private ArrayList points;
	/** Where each point was drawn last, as float[]{x, y}, in the order of points. */
	private ArrayList pointCache;
	/** Degrees the compass is turned clockwise: the device's azimuth negated. */
	private float heading;
	private volatile Location location;
	/** Whether the AR view's LocationUpdated is still running for an earlier location. */
	private volatile boolean updating;

	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CompassView(Context context, ArrayList points, ArrayList pointCache) {
		super(context);
		this.points = points;
		this.pointCache = pointCache;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2);
		ringPaint.setColor(Color.WHITE);
		northPaint.setStrokeWidth(3);
		northPaint.setColor(Color.RED);
		pointPaint.setColor(Color.YELLOW);
	}

	/**
	 * Only stores the angle; nothing is redrawn here, and the new heading appears at the next
	 * onDraw.
	 */
	public void setHeading(float heading) {
		this.heading = heading;
	}

	private MOMLUIAR getAR() {
		ViewParent parent = getParent();
		return parent instanceof MOMLUIAR ? (MOMLUIAR) parent : null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Outside an AR view, no sensor or location listener is registered.
		if (getAR() == null) {
			return;
		}
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		@SuppressWarnings("deprecation")
		Sensor compass = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (compass != null) {
			sm.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
		}
		Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accel != null) {
			sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
		}
		LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				if (lm.getAllProviders().contains(provider)) {
					// Updates come at most every 1000 ms or 1 m of movement; with both providers
					// present, both feed onLocationChanged, and whichever reports last sets the
					// location.
					lm.requestLocationUpdates(provider, 1000, 1, this);
				}
			} catch (SecurityException e) {
				// no location permission: the compass turns, the points stay unknown
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDetachedFromWindow();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSensorChanged(SensorEvent event) {
		MOMLUIAR ar = getAR();
		if (ar == null) {
			return;
		}
		float[] v = event.values;
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// For the orientation sensor, values 0 to 2 are azimuth, pitch and roll in degrees;
			// the accelerometer gives x, y and z in m/s².
			ar.HeadingChanged(v[0], v[1], v[2]);
		} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			ar.AccelerationChanged(v[0], v[1], v[2]);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onLocationChanged(final Location newLocation) {
		location = newLocation;
		invalidate();
		final MOMLUIAR ar = getAR();
		// Locations that come while the points are still loading for an earlier one only move
		// the compass's own position.
		if (ar == null || updating) {
			return;
		}
		// The flag is set before the thread starts, so a location that arrives before the thread
		// runs already finds it set.
		updating = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ar.LocationUpdated(newLocation);
				} finally {
					// Cleared in finally, so a LocationUpdated that throws does not keep later
					// locations from loading points.
					updating = false;
				}
				postInvalidate();
			}
		}).start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The 4 px margin keeps the ring stroke inside the view: a 200 by 100 view gives centre
		// (100, 50) and radius 46, and a view whose smaller side is 8 px or less draws nothing.
		float radius = Math.min(cx, cy) - 4;
		if (radius <= 0) {
			return;
		}
		canvas.drawCircle(cx, cy, radius, ringPaint);
		double north = Math.toRadians(heading);
		// Screen y grows downward, hence cy minus the cosine: heading 0 draws the mark straight
		// up, and heading 90 draws it to the right.
		canvas.drawLine(cx, cy, cx + (float) (radius * Math.sin(north)), cy - (float) (radius * Math.cos(north)), northPaint);

		// Cleared before the location check, so without a location the cache is empty rather than
		// left over from an earlier frame.
		pointCache.clear();
		Location here = location;
		if (here == null) {
			return;
		}
		ArrayList items;
		synchronized (points) {
			// The copy is taken under the list's lock, so the lock is held only for the copy and
			// drawing walks a snapshot.
			items = new ArrayList(points);
		}
		float[] bearings = new float[items.size()];
		float[] distances = new float[items.size()];
		float farthest = 0;
		float[] result = new float[2];
		for (int i = 0; i < items.size(); i++) {
			MOMLUIARItem item = (MOMLUIARItem) items.get(i);
			// result[0] gets the distance in metres and result[1] the initial bearing in degrees
			// east of true north.
			Location.distanceBetween(here.getLatitude(), here.getLongitude(), item.getLatitude(), item.getLongitude(), result);
			distances[i] = result[0];
			bearings[i] = result[1];
			farthest = Math.max(farthest, result[0]);
		}
		for (int i = 0; i < items.size(); i++) {
			// A point's direction on screen is its bearing turned with the compass.
			double angle = Math.toRadians(bearings[i] + heading);
			// The farthest point lands on the ring and the others in proportion: with the farthest
			// at 500 m and radius 46, a point at 250 m gets r 23; if every point is 0 m away, all
			// sit at the centre.
			float r = farthest > 0 ? radius * distances[i] / farthest : 0;
			float x = cx + (float) (r * Math.sin(angle));
			float y = cy - (float) (r * Math.cos(angle));
			canvas.drawCircle(x, y, 4, pointPaint);
			pointCache.add(new float[] { x, y });
		}
	}
}
