/*
 * Forwards touches from a slider frame to the bar's view, shifting the coordinates from the frame
 * to that view.
 */
package org.fenmevex.moml.core.framework;

import android.view.MotionEvent;
import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUIBaseSeekBar;

/**
 * Touches on the frame of a slider that its drawn bar does not take, such as on the frame's
 * padding, are handed to the drawn bar at the same place, so they move the thumb too.
 */
public final class SeekBarTouchListener implements View.OnTouchListener
{
	private MOMLUIBaseSeekBar bar;

	public SeekBarTouchListener(MOMLUIBaseSeekBar bar)
	{
		this.bar = bar;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		View target = bar.linkedView;
		if (target == null)
		{
			// Without a view, the touch is left to others.
			return false;
		}
		// A copy is shifted, so the frame's own event stays unchanged; with the bar at left 12, x
		// 50 becomes 38.
		MotionEvent moved = MotionEvent.obtain(event);
		moved.offsetLocation(-target.getLeft(), -target.getTop());
		boolean handled = target.onTouchEvent(moved);
		moved.recycle();
		return handled;
	}
}
