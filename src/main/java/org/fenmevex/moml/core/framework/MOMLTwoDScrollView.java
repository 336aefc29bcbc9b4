/*
 * Overrides TwoDScrollView in two places. onInterceptTouchEvent declines a touch when the owner
 * finds scrollable content under the point. onScrollChanged tells the owner about every scroll
 * change. Both go through static helpers on MOMLUIScrollView, which get this view, so one owner
 * serves all three scroll view kinds.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.view.MotionEvent;

import org.fenmevex.moml.framework.pub.ui.MOMLUIScrollView;
import org.fenmevex.moml.framework.ui.TwoDScrollView;

/**
 * The two-way scroll view of a SCROLLVIEW (scroll "vertical|horizontal"): a touch on content that
 * scrolls by itself (a list, a web view, an inner scroll view) is left to that content, and
 * scrolling runs the onScroll of the SCROLLVIEW.
 */
public final class MOMLTwoDScrollView extends TwoDScrollView
{
	private MOMLUIScrollView owner;

	public MOMLTwoDScrollView(MOMLUIScrollView owner, Context context)
	{
		super(context);
		this.owner = owner;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Content coordinates: the touch point moved by how far this view has scrolled.
		if (MOMLUIScrollView.hasScrollableChildAtPoint(owner, this, ev.getX() + getScrollX(), ev.getY() + getScrollY()))
		{
			// Not intercepting leaves the whole gesture to the child under the point.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Called after super, so the listener sees the new position on both axes.
		MOMLUIScrollView.triggerScrollListener(owner);
	}
}
