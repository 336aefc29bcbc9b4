/*
 * Runs about 100 ms after a draw found the web view unchanged. Clearing scheduled lets the next
 * unchanged draw post another check, and the refresh happens only if no later draw has seen a
 * change.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;

/** Clears the scheduled flag of the redraw tracking web view and redraws its overlay if the view is stable. */
final class RedrawCheckRunnable implements Runnable {

	RedrawCheckRunnable(RedrawTrackingWebView view) {
		this.view = view;
	}

	/** A reference to the RedrawTrackingWebView to drive the check against. */
	private RedrawTrackingWebView view;

	@Override
	public final void run() {
		view.scheduled = false;
		if (view.stable) {
			MOMLUIAgateWebView.overlayControllerOf(view.owner).refresh();
		}
	}
}
