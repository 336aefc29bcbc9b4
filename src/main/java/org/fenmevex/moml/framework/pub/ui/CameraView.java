/*
 * SurfaceView that ties the default camera's lifetime to its surface: surfaceCreated opens the
 * camera and attaches it, surfaceChanged starts the preview, and surfaceDestroyed stops and
 * releases it. A null camera makes each callback return early.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private Camera camera;
	
	public CameraView(Context context) {
		super(context);

		holder = this.getHolder();
		holder.addCallback(this);
		// Requests push buffers so the camera can write preview frames straight into the surface.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		camera.setParameters(parameters);
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		// Rotates the preview by 90 degrees.
		camera.setDisplayOrientation(90);
		camera.setParameters(parameters);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// If the surface cannot be attached, the camera is released right away so it is not
			// left open with no display.
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}
		camera.stopPreview();
		camera.release();
		camera = null;
	}
}
