/*
 * Extends ListView only to keep a drag from its parent. On ACTION_DOWN, when the list sits in a
 * scroll view and can scroll either way, it asks the parent not to intercept.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

import org.fenmevex.moml.framework.pub.ui.MOMLUIList2;

/**
 * The list view of a LIST2. Inside a SCROLLVIEW, a drag that starts on the list scrolls the list
 * while it has rows to scroll, and the scroll view does not take it over.
 */
public final class MOMLListView2 extends ListView
{
	private MOMLUIList2 list;

	public MOMLListView2(MOMLUIList2 list, Context context)
	{
		super(context);
		this.list = list;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// When all rows fit, the list cannot scroll either way, so the outer scroll view keeps the
		// drag.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && MOMLUIList2.isWithinScrollView(list)
				&& (canScrollVertically(1) || canScrollVertically(-1)))
		{
			// Holds until the finger is lifted.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// The list's own intercept logic runs in every case.
		return super.onInterceptTouchEvent(ev);
	}
}
