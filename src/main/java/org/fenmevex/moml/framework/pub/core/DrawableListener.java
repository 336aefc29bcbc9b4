package org.fenmevex.moml.framework.pub.core;

import android.graphics.drawable.StateListDrawable;

/**
 * Receives the state-list drawable a MOMLDrawableThread built for a control.
 */
public interface DrawableListener {
	/**
	 * @param drawable the drawable, or null when none was built
	 */
	void onStateListDrawable(StateListDrawable drawable);
}
