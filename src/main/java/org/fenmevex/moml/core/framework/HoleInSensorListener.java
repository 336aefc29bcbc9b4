package org.fenmevex.moml.core.framework;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.ui.MOMLUIAccelHoleIn;

/**
 * Rolls the object of a tilt game (ACCELHOLEIN) while the game runs: tilted to the left (x
 * acceleration above 0) it rolls left, tilted towards the user (y above 0) it rolls down, faster
 * the more the device is tilted, and it stays on the board. Once it gets into a hole the hole's
 * onHoleIn runs, into a goal the goal's onGoalIn, and the game stops (start plays it again).
 */
public class HoleInSensorListener implements SensorEventListener {
	/** Page units rolled per second for each m/s^2 of tilt. */
	private static final float SPEED = 20.0f;
	/** Longest time between two readings that is counted, in seconds. */
	private static final float MAX_STEP = 0.1f;

	private MOMLUIAccelHoleIn control;
	private long lastTimestamp;

	public HoleInSensorListener(MOMLUIAccelHoleIn control) {
		this.control = control;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long previous = lastTimestamp;
		lastTimestamp = event.timestamp;
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER || !MOMLUIAccelHoleIn.isRunning(control)) {
			return;
		}
		// The first reading, and readings after a pause, count as one longest step.
		float seconds = previous > 0 ? Math.min((event.timestamp - previous) / 1e9f, MAX_STEP) : MAX_STEP;
		if (seconds <= 0) {
			return;
		}

		AccelSpot object = MOMLUIAccelHoleIn.getObjectSpot(control);
		float boardWidth = control.getWidth() / control.getParentWidthRatio();
		float boardHeight = control.getHeight() / control.getParentHeightRatio();
		object.x = clamp(object.x - event.values[0] * SPEED * seconds, boardWidth - object.getWidth());
		object.y = clamp(object.y + event.values[1] * SPEED * seconds, boardHeight - object.getHeight());
		object.place();

		if (!reached(MOMLUIAccelHoleIn.getHoles(control), object, "onHoleIn")) {
			reached(MOMLUIAccelHoleIn.getGoals(control), object, "onGoalIn");
		}
	}

	/** Ends the game at the first of the spots that holds the object, running its event. */
	private boolean reached(ArrayList spots, AccelSpot object, String eventName) {
		for (int i = 0; i < spots.size(); i++) {
			AccelSpot spot = (AccelSpot) spots.get(i);
			if (spot.holds(object)) {
				MOMLUIAccelHoleIn.clearRunning(control);
				MOMLUIAccelHoleIn.getSensorManager(control).unregisterListener(this);
				control.fireEventWithScript(eventName, spot.onInEvent, String.valueOf(i));
				return true;
			}
		}
		return false;
	}

	private static float clamp(float value, float max) {
		return Math.max(0, Math.min(value, Math.max(0, max)));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
