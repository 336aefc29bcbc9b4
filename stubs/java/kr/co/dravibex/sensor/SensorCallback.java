// Stand-in for the ad SDK's SensorCallback: a sensor type ("ORIENTATION", "ROTATION_VECTOR",
// "MIC") and its values as text.
package kr.co.dravibex.sensor;

public interface SensorCallback {
	void onSensorValue(String type, String values);
}
