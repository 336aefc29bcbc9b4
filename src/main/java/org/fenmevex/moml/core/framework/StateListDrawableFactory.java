/*
 * Orders its state sets like StateDrawableHelper but keys them on Android's checked state, the one
 * that compound buttons such as check boxes report.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds the face of a check box or radio button from its four state images: default, pressed,
 * checked, and pressed while checked. A missing image leaves its state to the next less specific
 * one: pressed and checked falls back to checked, checked and pressed to the default.
 */
public final class StateListDrawableFactory {
	private static final int PRESSED = android.R.attr.state_pressed;
	private static final int CHECKED = android.R.attr.state_checked;

	public StateListDrawable createStateList(Drawable defaultDw, Drawable pressedDw, Drawable checkedDw,
			Drawable pressedCheckedDw) {
		StateListDrawable drawable = new StateListDrawable();

		// The first state set that matches wins, so the most specific sets come first.
		if (pressedCheckedDw != null) {
			// Pressed while checked, with no image for that pair, shows the checked image, since
			// its set comes before PRESSED.
			drawable.addState(new int[] { PRESSED, CHECKED }, pressedCheckedDw);
		}
		if (checkedDw != null) {
			drawable.addState(new int[] { CHECKED }, checkedDw);
		}
		if (pressedDw != null) {
			drawable.addState(new int[] { PRESSED }, pressedDw);
		}
		if (defaultDw != null) {
			// The empty set is the catch-all and must stay last; without a default image, nothing
			// is drawn in unmatched states.
			drawable.addState(new int[0], defaultDw);
		}

		return drawable;
	}
}
