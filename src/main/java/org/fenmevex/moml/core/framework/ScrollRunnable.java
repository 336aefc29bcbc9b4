/*
 * Runnable holding one scroll view: each run resets that view's scroll listener state and then
 * fires its onScroll event.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIScrollView;

/**
 * Posted shortly after a scroll view scrolled: fires its onScroll once for all the scroll steps
 * of that moment, and lets the next scroll post again.
 */
public final class ScrollRunnable implements Runnable
{
	private MOMLUIScrollView scrollView;

	public ScrollRunnable(MOMLUIScrollView scrollView)
	{
		this.scrollView = scrollView;
	}

	@Override
	public final void run()
	{
		// The reset comes first, so it still happens if the onScroll handler throws.
		MOMLUIScrollView.resetScrollListener(scrollView);
		scrollView.fireEvent("onScroll");
	}
}
