/*
 * Integrates the x reading over time: each accepted reading moves the offset by a speed times the
 * time since the previous event. Because of this, the rate of motion does not depend on how often
 * the sensor delivers readings.
 */
package org.fenmevex.moml.core.framework;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import org.fenmevex.moml.framework.pub.ui.MOMLUIAccelCoverFlow;

/**
 * Steers a cover flow by tilting: the sideways acceleration (x, in m/s^2) beyond a dead zone moves
 * the offset, faster the more the device is tilted; tilted to the left (x above 0) the flow moves
 * towards its first item. A cover flow that is not running on screen is left alone.
 */
public class CoverFlowSensorListener implements SensorEventListener {
	/** Tilt below this, in m/s^2, is holding the device still. */
	private static final float DEAD_ZONE = 1.0f;
	/** Items moved per second for each m/s^2 of tilt beyond the dead zone. */
	private static final float SPEED = 0.5f;
	/** Longest time between two readings that is counted, in seconds. */
	private static final float MAX_STEP = 0.1f;

	private MOMLUIAccelCoverFlow coverFlow;
	private long lastTimestamp;

	public CoverFlowSensorListener(MOMLUIAccelCoverFlow coverFlow) {
		this.coverFlow = coverFlow;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// lastTimestamp is updated before any filtering, so a reading that is skipped still ends
		// the timed step, and the next step counts only the gap since that reading.
		long previous = lastTimestamp;
		lastTimestamp = event.timestamp;
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER || !coverFlow.checkRunning()) {
			return;
		}
		// The accelerometer reading includes gravity, so a device held flat reads about 0 on x and
		// a device rolled onto its side reads up to about 9.8.
		float tilt = event.values[0];
		if (Math.abs(tilt) <= DEAD_ZONE) {
			return;
		}
		// The first reading, and readings after a pause, count as one longest step.
		float seconds = previous > 0 ? Math.min((event.timestamp - previous) / 1e9f, MAX_STEP) : MAX_STEP;
		// Timestamps that are equal or run backwards give a step of zero or less, and that reading
		// moves nothing.
		if (seconds <= 0) {
			return;
		}
		// Example: a tilt of 3 gives (3 - 1) * 0.5 = 1 item per second, and 50 ms later the move
		// is -0.05. A first reading of -2.5 gives 0.75 * 0.1 = +0.075.
		float speed = (Math.abs(tilt) - DEAD_ZONE) * SPEED;
		float move = (tilt > 0 ? -speed : speed) * seconds;
		coverFlow.setOffset(coverFlow.getOffset() + move);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
