/*
 * Pairs two images into one drawable that the view switches between as it is pressed and released.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds the background of a web view control button from its pressed and normal images.
 */
public final class ButtonDrawableFactory {

	public StateListDrawable createStateListDrawable(Drawable pressed, Drawable normal) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		// The empty state set matches every state; StateListDrawable takes the first match, so
		// this entry must stay after the pressed one.
		drawable.addState(new int[0], normal);
		return drawable;
	}
}
