/*
 * Wraps a MOMLUIBaseSeekBar for a MOMLUISeekBar. Progress, max and colour calls pass straight to
 * the bar, and the bar calls back onProgressChanged, which copies the progress into the owner's
 * attribute and event.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIBaseSeekBar;
import org.fenmevex.moml.framework.pub.ui.MOMLUISeekBar;

/**
 * The bar a SLIDER draws and the user drags: a MOMLUIBaseSeekBar with the images of the style
 * ("android" or "iOS"), added to the control. When the user moves it, the SLIDER's progress
 * becomes the new value and its onChange runs with that value.
 */
public final class SeekBarHelper
{
	private MOMLUISeekBar owner;
	private MOMLUIBaseSeekBar bar;

	public SeekBarHelper(MOMLUISeekBar owner, String style)
	{
		this.owner = owner;
		bar = new MOMLUIBaseSeekBar(owner, style);
		// Registers this helper for the callbacks that reach onProgressChanged.
		bar.setProgressChangeListener(this);
	}

	public int getProgress()
	{
		return bar.getProgress();
	}

	/**
	 * @return false for a max below the progress or the max it has
	 */
	public boolean setMax(int max)
	{
		return bar.setMax(max);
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
		// The redraw is skipped while the bar has no view.
		if (bar.linkedView != null)
		{
			bar.linkedView.invalidate();
		}
	}

	/**
	 * Called by the drawn bar while the user drags it and when the finger is lifted.
	 */
	public void onProgressChanged()
	{
		String progress = String.valueOf(bar.getProgress());
		// The attribute is set first, so an onChange script that reads progress sees the new
		// value, e.g. "37".
		owner.setAttrValue("progress", progress);
		owner.fireEvent("onChange", progress);
	}
}
