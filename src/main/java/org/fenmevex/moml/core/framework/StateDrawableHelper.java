/*
 * Creates a StateListDrawable in which Android's selected state stands for checked, so it follows
 * View.setSelected rather than a checkable widget's checked state.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds the background of a control that can be pressed and checked from its four state images.
 * Checked is the view's selected state. A missing image leaves its state to the next less
 * specific one: pressed and checked falls back to checked, pressed and checked to the default.
 */
public final class StateDrawableHelper
{
	private static final int PRESSED = android.R.attr.state_pressed;
	private static final int CHECKED = android.R.attr.state_selected;

	public StateListDrawable buildStateDrawable(Drawable defaultDw, Drawable pressedDw, Drawable checkedDw,
			Drawable pressedCheckedDw)
	{
		StateListDrawable drawable = new StateListDrawable();

		// The first state set that matches wins, so the most specific sets come first.
		if (pressedCheckedDw != null)
		{
			// Pressed while selected, with no image for that pair, shows the checked image, since
			// its set is added before PRESSED.
			drawable.addState(new int[] { PRESSED, CHECKED }, pressedCheckedDw);
		}
		if (checkedDw != null)
		{
			drawable.addState(new int[] { CHECKED }, checkedDw);
		}
		if (pressedDw != null)
		{
			drawable.addState(new int[] { PRESSED }, pressedDw);
		}
		if (defaultDw != null)
		{
			// The empty set matches every state, so it is added last; with no default image,
			// unmatched states draw nothing.
			drawable.addState(new int[0], defaultDw);
		}

		return drawable;
	}
}
