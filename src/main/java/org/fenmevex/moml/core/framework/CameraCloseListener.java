/*
 * A Runnable that removes a MOMLUICamera's camera view and image and returns the control to its
 * closed look.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUICamera;

/**
 * Ends the close of a CAMERA control once its preview is covered: the camera is let go and its
 * surface removed, the captured picture released and the camera icon shown again.
 */
public class CameraCloseListener implements Runnable {
	private MOMLUICamera camera;

	public CameraCloseListener(MOMLUICamera camera) {
		this.camera = camera;
	}

	@Override
	public void run() {
		CameraView controller = MOMLUICamera.getCameraController(camera);
		// There is no controller when the camera was never opened or has already been removed; the
		// image and the icon are reset either way.
		if (controller != null) {
			controller.release();
			camera.removeView(controller);
			MOMLUICamera.clearCameraController(camera);
		}
		MOMLUICamera.releaseImage(camera);
		MOMLUICamera.getPlaceholderLayout(camera).setVisibility(View.VISIBLE);
		camera.setCameraState(2);
		// Cleared only after every step above has run.
		camera.closing = false;
	}
}
