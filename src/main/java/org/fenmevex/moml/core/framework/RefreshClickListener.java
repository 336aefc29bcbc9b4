/*
 * A click listener that holds one web view and calls its refresh method each time the clicked view
 * fires, whichever view that is.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;

/**
 * The refresh button of a web view's controls.
 */
public final class RefreshClickListener implements View.OnClickListener {

	private final MOMLUIWebView webView;

	public RefreshClickListener(MOMLUIWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onClick(View v) {
		webView.refresh();
	}
}
