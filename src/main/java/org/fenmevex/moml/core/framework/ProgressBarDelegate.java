/*
 * Thin wrapper that builds a MOMLUIBaseProgressBar for the owner and platform and forwards the
 * max, progress and colour calls to it. Range checks, such as refusing a progress outside 0 to
 * max, are made by that bar.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIBaseProgressBar;
import org.fenmevex.moml.framework.pub.ui.MOMLUIProgressBar;

/**
 * The bar a PROGRESSBAR draws: a MOMLUIBaseProgressBar with the images of the platform look
 * ("android" or "iOS"), added to the control. Its value goes from 0 to its max.
 */
public final class ProgressBarDelegate
{
	private MOMLUIBaseProgressBar bar;

	public ProgressBarDelegate(MOMLUIProgressBar owner, String platform)
	{
		// The bar is created once. The delegate keeps no value of its own, so the getters always
		// read the bar.
		bar = new MOMLUIBaseProgressBar(owner, platform);
	}

	public int getMax()
	{
		return bar.getMax();
	}

	public int getProgress()
	{
		return bar.getProgress();
	}

	/**
	 * A max below the progress is refused.
	 */
	public void setMax(int max)
	{
		bar.setMax(max);
	}

	/**
	 * @return false, with nothing changed, for a progress outside 0 to max
	 */
	public boolean setProgress(int progress)
	{
		return bar.setProgress(progress);
	}

	/**
	 * Tints the filled part of the bar with the colour.
	 */
	public void setProgressColor(int color)
	{
		bar.setProgressColorFilter(color);
		// When the bar has a linked view, that view is invalidated so the new tint shows on its
		// next frame.
		if (bar.linkedView != null)
		{
			bar.linkedView.invalidate();
		}
	}
}
