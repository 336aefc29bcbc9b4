/*
 * Keeps the down x and the thumb's start position for one gesture, moves the thumb on MOVE once
 * past the touch slop, and on UP picks the new state and hands it to the owner's setSelected.
 */
package org.fenmevex.moml.core.framework;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import org.fenmevex.moml.framework.pub.ui.MOMLBaseSwitch;

/**
 * Touches on a switch: a drag moves the thumb with the finger and, on release, the switch goes
 * to the side the thumb is nearer to; a tap turns it over. When that changed the switch, the
 * switch view is clicked, so its click listener runs after the change.
 */
public final class SwitchTouchListener implements View.OnTouchListener {
	private MOMLBaseSwitch owner;
	private float downX;
	private float downPosition;
	private boolean dragging;

	public SwitchTouchListener(MOMLBaseSwitch owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		SwitchThumbView thumb = MOMLBaseSwitch.getThumbView(owner);
		int onPosition = MOMLBaseSwitch.getOnPosition(owner);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downPosition = thumb.getThumbPosition();
			dragging = false;
			// A scrolling parent must not take the drag away.
			ViewParent parent = v.getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			// Consuming DOWN is what makes the later MOVE and UP events arrive here.
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			// Movement within the slop leaves a tap a tap.
			if (!dragging && Math.abs(dx) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
				return true;
			}
			dragging = true;
			thumb.setThumbPosition(downPosition + dx);
			thumb.invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			boolean wasChecked = thumb.isChecked();
			// After a drag, the switch is on when the thumb is at least halfway: with an on
			// position of 40, a thumb at 20 gives on and at 19 gives off.
			boolean checked = dragging ? thumb.getThumbPosition() * 2 >= onPosition : !wasChecked;
			owner.setSelected(checked);
			if (checked != wasChecked) {
				owner.performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// The thumb goes back to the side it was on.
			owner.setSelected(thumb.isChecked());
			return true;
		}
		// Other actions are not consumed.
		return false;
	}
}
