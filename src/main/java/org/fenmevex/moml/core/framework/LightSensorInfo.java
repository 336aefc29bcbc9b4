/*
 * Wraps the default light sensor for scripts. The static properties come from the Sensor object,
 * and the intensity comes from the latest sensor event. listen() starts listening lazily, from
 * intensity() or updateFunction(), and sets an error instead when there is no sensor.
 * onSensorChanged stores each value, stops listening once the context is destroyed, and runs the
 * update script at most once per interval, timed by uptime. setUpdateInterval registers again so
 * the sensor's rate follows the new interval.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.ScriptObject;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The ambient light sensor behind device.light. The sensor is listened to from the first read of
 * the intensity or the first update function on, at the update interval (milliseconds); the
 * update function, a page function, is called with the intensity in lux at most once per
 * interval. Without a light sensor the values are 0 and "".
 */
public final class LightSensorInfo implements SensorEventListener {
	private static final int DEFAULT_INTERVAL = 1000;

	private final MOMLContext momlContext;
	private final SensorManager sensorManager;
	private final Sensor sensor;

	private float intensity;
	private int interval = DEFAULT_INTERVAL;
	private boolean listening;
	private ScriptObject updateScript;
	/**
	 * Long.MIN_VALUE means no update has run yet, so the next event runs the script at once.
	 */
	private long lastUpdate = Long.MIN_VALUE;

	public LightSensorInfo(MOMLContext momlContext) {
		this.momlContext = momlContext;
		sensorManager = (SensorManager) momlContext.getMomlView().getContext().getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
	}

	private void listen() {
		if (listening) {
			return;
		}
		if (sensor == null) {
			momlContext.setError("device.light.device", "Device not found", "can't find light sensor");
			return;
		}
		// registerListener takes microseconds, so 1000 ms becomes 1,000,000. The flag keeps the
		// result, so a refused registration is tried again on the next call.
		listening = sensorManager.registerListener(this, sensor, interval * 1000);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A destroyed page must not run scripts, and unregistering here is the only place the
		// listener is released.
		if (MOMLContextManager.getInstance().isDestroyedContext(momlContext)) {
			sensorManager.unregisterListener(this);
			listening = false;
			return;
		}
		intensity = event.values[0];

		long now = SystemClock.uptimeMillis();
		// Example: interval 1000 and the last run at 5000. An event at 5600 only stores the value;
		// one at 6000 runs the script.
		if (updateScript != null && (lastUpdate == Long.MIN_VALUE || now - lastUpdate >= interval)) {
			lastUpdate = now;
			// Whole values are passed without a fraction: 120.0 gives "120", while 12.5 stays
			// "12.5".
			String value = intensity == (long) intensity ? String.valueOf((long) intensity) : String.valueOf(intensity);
			updateScript.setParameters(new String[] { value });
			updateScript.runScript();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor s, int accuracy) {
	}

	/**
	 * The value arrives with a later sensor event, so the first read gives the starting 0.
	 */
	public float intensity() {
		listen();
		return intensity;
	}

	public int updateInterval() {
		return interval;
	}

	/**
	 * A negative interval is refused; a sensor already listened to goes on at the new rate.
	 */
	public void setUpdateInterval(int updateInterval) {
		// Zero is accepted and asks for the fastest rate.
		if (updateInterval < 0) {
			momlContext.setError("device.light.invalidValue", "invalid value", "updateInterval " + updateInterval);
			return;
		}
		interval = updateInterval;
		if (listening) {
			sensorManager.unregisterListener(this);
			listening = false;
			listen();
		}
	}

	/**
	 * An empty name removes the update function.
	 */
	public void updateFunction(CallContext context, String functionName) {
		if (!MOMLMisc.isNotEmpty(functionName)) {
			updateScript = null;
			return;
		}
		updateScript = new ScriptObject(context, AgateScriptBridge.buildFunctionScript(functionName, null));
		// A new function gets the next event's value instead of waiting out the interval.
		lastUpdate = Long.MIN_VALUE;
		listen();
	}

	public String name() {
		return sensor != null ? sensor.getName() : "";
	}

	public String vendor() {
		return sensor != null ? sensor.getVendor() : "";
	}

	public int version() {
		return sensor != null ? sensor.getVersion() : 0;
	}

	public float power() {
		return sensor != null ? sensor.getPower() : 0;
	}

	public float maximumRange() {
		return sensor != null ? sensor.getMaximumRange() : 0;
	}

	public float resolution() {
		return sensor != null ? sensor.getResolution() : 0;
	}
}
