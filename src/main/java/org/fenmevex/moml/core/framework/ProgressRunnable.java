/*
 * Each instance carries one progress value fixed at construction, so every posted instance sets
 * the value it was created with, not a later one.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;

/**
 * Shows a download's progress in the web view's loading indicator, on the view's thread.
 */
public final class ProgressRunnable implements Runnable {

	private final MOMLUIWebView webView;
	private final int progress;

	public ProgressRunnable(MOMLUIWebView webView, int progress) {
		this.webView = webView;
		this.progress = progress;
	}

	@Override
	public void run() {
		webView.getLoadingProgress().setProgress(progress);
	}
}
