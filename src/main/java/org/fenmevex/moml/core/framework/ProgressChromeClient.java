/*
 * Wraps another WebChromeClient. Progress callbacks are still forwarded to it, then copied into
 * the web view's loading progress indicator, and an overlay redraw is posted on the main UI
 * handler.
 */
package org.fenmevex.moml.core.framework;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.fenmevex.moml.framework.pub.ui.WebChromeClientDecorator;
import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;

/** A WebChromeClient that automatically updates the progress indicator
 * within the loading indicator.
 * */
public final class ProgressChromeClient extends WebChromeClientDecorator {
	/** A reference to the web view in which the chrome client is being used. */
	MOMLUIAgateWebView webView;

	public ProgressChromeClient(MOMLUIAgateWebView webView, WebChromeClient client) {
		super(client);
		this.webView = webView;
	}
	
	@Override
	public final void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		webView.getLoadingProgress().setProgress(newProgress);
		// Posting instead of refreshing directly makes the overlay refresh run after this callback
		// has returned.
		webView.getMomlContext().mainUIHandler.postDelayed(new ProgressRedrawRunnable(this), 0L);
	}
}
