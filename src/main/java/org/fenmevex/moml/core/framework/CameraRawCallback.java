/*
 * A picture callback used only for logging; when the camera gives no raw image, the null data is
 * reported as none.
 */
package org.fenmevex.moml.core.framework;

import android.hardware.Camera;

/** Receives the uncompressed picture, when the camera gives one; only its size is logged. */
public class CameraRawCallback implements Camera.PictureCallback {
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Log2.log("MOMLUICamera", "raw picture: " + (data != null ? data.length + " bytes" : "none"));
	}
}
