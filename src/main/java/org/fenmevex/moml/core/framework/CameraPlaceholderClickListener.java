/*
 * A click listener that opens the given MOMLUICamera; it never looks at the clicked view, so it
 * can be set on any view.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUICamera;

/** A tap on the camera icon of a closed CAMERA control opens the camera. */
public class CameraPlaceholderClickListener implements View.OnClickListener {
	private MOMLUICamera camera;

	public CameraPlaceholderClickListener(MOMLUICamera camera) {
		this.camera = camera;
	}

	@Override
	public void onClick(View v) {
		camera.open();
	}
}
