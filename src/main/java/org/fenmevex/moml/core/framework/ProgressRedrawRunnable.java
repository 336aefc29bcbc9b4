/*
 * Refreshes the overlay controller of the web view held by a ProgressChromeClient; the web view is
 * read from the client when the task runs, not when it is built.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;

/** Redraws the overlay of the web view that a ProgressChromeClient is used in. */
final class ProgressRedrawRunnable implements Runnable {

	ProgressRedrawRunnable(ProgressChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	/** The client associated with the web view to redraw. */
	private ProgressChromeClient chromeClient;

	@Override
	public final void run() {
		MOMLUIAgateWebView.overlayControllerOf(chromeClient.webView).refresh();
	}
}
