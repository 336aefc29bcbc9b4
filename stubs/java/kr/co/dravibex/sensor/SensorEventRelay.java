// Stand-in for the ad SDK's SensorEventRelay: finds the named sensor and passes its values on,
// comma-separated; the caller registers it. "MIC" and unknown types have no sensor.
package kr.co.dravibex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorEventRelay implements SensorEventListener {
	public SensorManager sensorManager;
	public Sensor targetSensor;
	private final String type;
	private final SensorCallback callback;

	public SensorEventRelay(Context context, String type, SensorCallback callback) {
		this.type = type;
		this.callback = callback;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			if ("ROTATION_VECTOR".equals(type)) {
				targetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			} else if ("ORIENTATION".equals(type)) {
				targetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (callback == null) {
			return;
		}
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < event.values.length; i++) {
			if (i > 0) {
				values.append(',');
			}
			values.append(event.values[i]);
		}
		callback.onSensorValue(type, values.toString());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
