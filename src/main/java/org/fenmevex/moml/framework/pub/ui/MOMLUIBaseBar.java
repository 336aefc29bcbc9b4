/*
 * Holds a bar's progress and maximum, checks each update, and redraws linkedView when a value
 * changes.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.view.View;

import org.fenmevex.moml.core.framework.BaseControl;

public class MOMLUIBaseBar extends View {
	protected String style;
	protected int progress;
	protected int max;

	protected BaseControl uiView;
	public View linkedView;

	public MOMLUIBaseBar(BaseControl uiView, String styleId) {
		super(uiView.getContext());

		this.uiView = uiView;
		style = styleId;
	}

	private boolean isValidProgress(int v) {
		return ((v >= 0) && (v <= max));
	}

	public int getMax() { return max; }
	public int getProgress() { return progress; }

	/** Tints the filled part; the bars that draw one override it. */
	public void setProgressColorFilter(int color) { }

	/**
	 * Refuses a max below the current progress and returns false when the max is unchanged; e.g.
	 * with progress 50, setMax(40) fails.
	 */
	public boolean setMax(int n) {
		if (progress <= n) {
			if (max != n) {
				max = n;
				if (linkedView != null) linkedView.invalidate();
				return true;
			}
		}

		return false;
	}

	public boolean setProgress(int n) {
		// Accepts values from 0 through max inclusive; with max 100, 101 is rejected and progress
		// keeps its old value.
		if (!isValidProgress(n)) return false;
		else {
			progress = n;
			if (linkedView != null) linkedView.invalidate();
			return true;
		}
	}
}
