/*
 * Flips a web view's navigation buttons on each click of its control button. The shown or hidden
 * state lives on the web view and is read back through MOMLUIWebView's static accessors, so each
 * click inverts whatever the last one left.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;

/**
 * The control button of a web view: shows the back, forward and refresh buttons, or hides them
 * again. While they show, the control button takes its "off" image and the back and forward
 * buttons tell whether there is a page to go to.
 */
public final class ControlClickListener implements View.OnClickListener {

	private final MOMLUIWebView webView;

	public ControlClickListener(MOMLUIWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onClick(View v) {
		boolean show = !MOMLUIWebView.isButtonsEnabled(webView);
		MOMLUIWebView.setButtonsEnabledFor(webView, show);
		// backForward is called only when the buttons are being shown, and before they are made
		// visible.
		if (show)
			webView.backForward();
		MOMLUIWebView.setAllButtonsVisibleFor(webView, show);
		MOMLUIWebView.getControlButton(webView).setBackgroundDrawable(new BitmapDrawable(webView.getResources(),
				show ? MOMLUIWebView.getBitmapBtn1Off(webView) : MOMLUIWebView.getBitmapBtn1On(webView)));
	}
}
