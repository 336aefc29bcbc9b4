/*
 * Prepares the keyboard placement for an edit field as soon as a finger goes down on it.
 */
package org.fenmevex.moml.core.framework;

import android.view.MotionEvent;
import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUIEditText;

/**
 * A touch on an edit field makes it the field the keyboard is for, so the page keeps the field
 * and its keyboardMargin above the keyboard. The touch itself goes on to the field.
 */
public final class EditTextTouchListener implements View.OnTouchListener {
	private MOMLUIEditText edit;

	public EditTextTouchListener(MOMLUIEditText edit) {
		this.edit = edit;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the down event of a gesture on an enabled field counts; moves and lifts are
		// ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN && v.isEnabled()) {
			MOMLUIEditText.prepareKeyboardFor(edit);
		}
		// Returning false leaves the touch unconsumed, so the field still handles it normally.
		return false;
	}
}
