/*
 * Wraps StateListDrawableFactory for the two-image case, passing null for its last two arguments
 * so only the default and pressed faces are given.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds the face of a button from its default and pressed images; with no pressed image the
 * default one is shown in every state.
 */
public final class ButtonStateFactory {

	public static StateListDrawable createStateDrawable(Drawable defaultDw, Drawable pressedDw) {
		return new StateListDrawableFactory().createStateList(defaultDw, pressedDw, null, null);
	}
}
