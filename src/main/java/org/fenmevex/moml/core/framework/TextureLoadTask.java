/*
 * Thread that fetches the image through the control, scales it and copies its pixels into one int
 * array for setTexture, then requests a render. The control's active load count is lowered under
 * the control's lock.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;

import org.fenmevex.moml.framework.pub.ui.MOMLUIGLControl;

/**
 * Loads the image of one texture of a GL control on a thread of its own, shrunk to fit the asked
 * size, and gives its pixels to the control as {index, width, height, ARGB pixels row by row}.
 * Whether it worked or not, it then frees its place among the control's running loads and
 * starts the next waiting one.
 */
public class TextureLoadTask extends Thread {
	private MOMLUIGLControl control;
	private int index;
	public String path;
	private int width;
	private int height;

	public TextureLoadTask(MOMLUIGLControl control, int index, String path, int width, int height) {
		this.control = control;
		this.index = index;
		this.path = path;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run() {
		try {
			Bitmap image = control.getImageResource(path);
			if (image != null) {
				Bitmap fitted = MOMLUIGLControl.createFitScaledBitmap(image, width, height);
				int w = fitted.getWidth();
				int h = fitted.getHeight();
				// Three header ints come before the pixels: a 2x2 texture gives an array of 7,
				// with the pixels from index 3 at a row stride of w.
				int[] info = new int[3 + w * h];
				info[0] = index;
				info[1] = w;
				info[2] = h;
				fitted.getPixels(info, 3, w, 0, 0, w, h);
				// The scaled copy and the source are recycled once their pixels are in the array,
				// and one bitmap is never recycled twice.
				if (fitted != image) {
					fitted.recycle();
				}
				image.recycle();
				control.setTexture(info);
				control.requestRender();
			} else {
				Log2.warn("MOMLUIGLControl", "can't load texture " + path);
			}
		} catch (Exception e) {
			Log2.warn("MOMLUIGLControl", "can't load texture " + path + ": " + e);
		} finally {
			synchronized (control) {
				MOMLUIGLControl.setActiveLoadCount(control, MOMLUIGLControl.getActiveLoadCount(control) - 1);
			}
			// This call comes after the lock is released, so the next load starts outside it.
			MOMLUIGLControl.loadNextTexture(control);
		}
	}
}
