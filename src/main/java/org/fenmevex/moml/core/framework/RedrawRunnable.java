/*
 * Refreshes the overlay controller of the tracking web view's owner, with no stability check. It
 * is posted from onLayout when the view's bounds change.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;

/** Redraws the overlay of the redraw tracking web view. */
final class RedrawRunnable implements Runnable {

	RedrawRunnable(RedrawTrackingWebView view) {
		this.view = view;
	}

	/** A reference to the RedrawTrackingWebView to drive the check against. */
	private RedrawTrackingWebView view;

	@Override
	public final void run() {
		MOMLUIAgateWebView.overlayControllerOf(view.owner).refresh();
	}
}
