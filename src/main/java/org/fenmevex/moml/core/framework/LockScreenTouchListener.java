/*
 * Consumes every touch by returning true, so no touch gets past the view it is set on.
 */
package org.fenmevex.moml.core.framework;

import android.view.MotionEvent;
import android.view.View;

/**
 * Set on the application's lock-screen layer: it takes every touch, so nothing underneath can be
 * touched while the screen is locked.
 */
public class LockScreenTouchListener implements View.OnTouchListener {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
