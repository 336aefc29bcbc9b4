/*
 * Forwards a click on the view it is attached to to the back() of the web view it was given.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;

/**
 * The back button of a web view's controls.
 */
public final class BackClickListener implements View.OnClickListener {

	private final MOMLUIWebView webView;

	public BackClickListener(MOMLUIWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onClick(View v) {
		webView.back();
	}
}
