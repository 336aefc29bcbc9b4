/*
 * Passes touches on the GL surface to the renderer's texture handler as "down", "move" or "up"
 * events at integer surface coordinates. The renderer given to the constructor both draws the
 * surface and receives the touches.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The GL surface of a GL control, drawn by its MomlGLRenderer. Touches go to the control's native
 * side as "down", "move" and "up" with the position on the surface; a cancelled touch ends as
 * "up" where it was last.
 */
public class MomlGLSurfaceView extends GLSurfaceView {
	private MomlGLRenderer renderer;

	public MomlGLSurfaceView(Context context, MomlGLRenderer renderer) {
		super(context);
		this.renderer = renderer;
		setRenderer(renderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		String type;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			type = "down";
			break;
		case MotionEvent.ACTION_MOVE:
			type = "move";
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			type = "up";
			break;
		// Other masked actions, such as a second finger going down or up, are consumed without
		// being passed on.
		default:
			return true;
		}
		// The coordinates are truncated, not rounded: an x of 12.9 is sent as 12.
		renderer.textureHandler.onTouchEvent(type, (int) event.getX(), (int) event.getY());
		return true;
	}
}
