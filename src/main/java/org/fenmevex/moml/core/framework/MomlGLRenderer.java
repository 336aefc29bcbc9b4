/*
 * Passes the GL thread's callbacks to the native side. onSurfaceChanged hands over the size, and
 * onDrawFrame renders only while ready is set. ready starts false, is cleared on every new surface
 * and is set by onInitFinished, so no frame is drawn before the native set-up for the current
 * context is done. Script calls go straight to the native side.
 */
package org.fenmevex.moml.core.framework;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.fenmevex.moml.framework.gl.MOMLUIGLControlNative;
import org.fenmevex.moml.framework.pub.core.FunctionHandler;
import org.fenmevex.moml.framework.pub.ui.MOMLUIGLControl;

/**
 * Renderer of a GL control: hands the GL thread's surface size and frames to the control's
 * native side (jni-moml-gl), which also keeps the control's textures and answers its script
 * calls. The native side reports the end of its set-up through the control's
 * controlInitFinished, which makes the renderer ready.
 */
public class MomlGLRenderer implements GLSurfaceView.Renderer {
	/** The native side of the control; it takes the pixels of the loaded textures. */
	public MOMLUIGLControlNative textureHandler;
	/**
	 * Volatile, so a write from any thread is seen by the GL thread on its next frame.
	 */
	private volatile boolean ready;

	public MomlGLRenderer(MOMLUIGLControl control) {
		textureHandler = new MOMLUIGLControlNative();
		// The native side is created together with the control, before any surface exists.
		textureHandler.create(control);
	}

	public boolean callObjectFunction(String name, FunctionHandler.Return ret, Object[] args) {
		return textureHandler.callObjectFunction(name, ret, args);
	}

	public boolean isReady() {
		return ready;
	}

	public void onInitFinished() {
		ready = true;
	}

	/** A new surface has a new GL context; the native side sets up again when it gets its size. */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		ready = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Native set-up starts here and ends with onInitFinished; until then frames are skipped.
		textureHandler.init(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (ready) {
			textureHandler.render();
		}
	}
}
