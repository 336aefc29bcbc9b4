/*
 * Records the control under the finger on ACTION_DOWN. Once the finger has moved vertically past
 * the touch slop, it cancels that control's pending long press and pressed state. Returning false
 * always lets the list view handle the same events, so scrolling and clicks go on as before.
 */
package org.fenmevex.moml.core.framework;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.fenmevex.moml.framework.pub.ui.MOMLUIList;

/**
 * Watches the touches on a LIST's list view: a touch that turns into a drag scrolls the list, so
 * the control with an onClick it started on is no longer pressed and gets no long click. The
 * touches go on to the list view.
 */
public final class ListTouchListener implements View.OnTouchListener
{
	private MOMLUIList list;
	private BaseControl touched;
	private float downY;

	public ListTouchListener(MOMLUIList list)
	{
		this.list = list;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// Null when no control is under the finger; later moves are then ignored.
			touched = list.findTouchedView(event);
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only vertical distance counts, and the slop is in pixels scaled to the screen.
			if (touched != null && Math.abs(event.getY() - downY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop())
			{
				touched.cancelLongPress();
				touched.setPressed(false);
				// Cleared so the cancel happens only once per touch.
				touched = null;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touched = null;
			break;
		}
		return false;
	}
}
