/*
 * A picture callback used only for logging; when data is null, the log says none instead of a
 * length.
 */
package org.fenmevex.moml.core.framework;

import android.hardware.Camera;

/** Receives the camera's postview image, when it gives one; only its size is logged. */
public class CameraPostviewCallback implements Camera.PictureCallback {
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Log2.log("MOMLUICamera", "postview picture: " + (data != null ? data.length + " bytes" : "none"));
	}
}
