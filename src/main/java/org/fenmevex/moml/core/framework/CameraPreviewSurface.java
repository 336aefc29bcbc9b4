/*
 * A black view over the camera surface that also tracks the device orientation. start and stop
 * switch its visibility and the OrientationEventListener together, and each orientation reading
 * goes straight to the control through MOMLUICamera.setOrientation.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.Color;
import android.view.OrientationEventListener;
import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUICamera;

/**
 * The layer of a CAMERA control over its camera surface: black while the camera is closed, out of
 * the way while it is open. While open it also follows how the device is held, in degrees, for
 * the rotation of the pictures taken.
 */
public class CameraPreviewSurface extends View {
	private MOMLUICamera camera;
	private OrientationEventListener orientationListener;

	public CameraPreviewSurface(MOMLUICamera camera, Context context) {
		super(context);
		this.camera = camera;
		setBackgroundColor(Color.BLACK);
		orientationListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int orientation) {
				// The listener reports ORIENTATION_UNKNOWN when the device lies flat, and the last
				// known angle is kept then.
				if (orientation != ORIENTATION_UNKNOWN) {
					MOMLUICamera.setOrientation(CameraPreviewSurface.this.camera, orientation);
				}
			}
		};
	}

	/** Uncovers the preview and starts following the device orientation. */
	public void start() {
		orientationListener.enable();
		// INVISIBLE keeps the layer's place in the layout while the surface beneath shows through.
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Covers the preview and stops following the orientation; onStopped runs after the cover has
	 * been drawn, at once when this layer is not on screen.
	 */
	public void stop(Runnable onStopped) {
		orientationListener.disable();
		setVisibility(View.VISIBLE);
		// A detached view has no handler, so a post would never run; in that case the callback
		// runs directly.
		if (getHandler() != null) {
			post(onStopped);
		} else {
			onStopped.run();
		}
	}
}
