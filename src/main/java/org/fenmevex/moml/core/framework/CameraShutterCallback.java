/*
 * A shutter callback with no state; it only writes one log line each time the camera fires it.
 */
package org.fenmevex.moml.core.framework;

import android.hardware.Camera;

/**
 * Asks the camera for its shutter moment, so the device gives its shutter feedback; the moment is
 * logged.
 */
public class CameraShutterCallback implements Camera.ShutterCallback {
	@Override
	public void onShutter() {
		Log2.log("MOMLUICamera", "shutter");
	}
}
