/*
 * Wraps another WebViewClient so that behaviour can be layered. Each override passes the call on
 * to the delegate when there is one, and falls back to WebViewClient's own default otherwise. A
 * subclass overrides a callback, does its work, and calls super to hand the event down the chain.
 * The innermost decorator, whose delegate is null, gets the platform defaults.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Forwards every page callback to the wrapped client when one is given, otherwise to the base
 * behaviour. Decorators are chained, each adding its own work around the call it passes on; the
 * wrapped client is fixed at construction and may be null.
 */
public class WebViewClientDecorator extends WebViewClient {

	/**
	 * The next client in the chain, set only by the constructor. When it is null, every callback
	 * goes to WebViewClient's default.
	 */
	protected WebViewClient delegate;

	public WebViewClientDecorator(WebViewClient decoWebViewClient) {
		delegate = decoWebViewClient;
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		// A subclass that overrides a callback and does not call super stops the event here, and
		// clients further down never see it.
		if (delegate != null)
			delegate.doUpdateVisitedHistory(view, url, isReload);
		else
			super.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		if (delegate != null)
			delegate.onFormResubmission(view, dontResend, resend);
		else
			super.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if (delegate != null)
			delegate.onLoadResource(view, url);
		else
			super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (delegate != null)
			delegate.onPageFinished(view, url);
		else
			super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (delegate != null)
			delegate.onPageStarted(view, url, favicon);
		else
			super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (delegate != null)
			delegate.onReceivedError(view, errorCode, description, failingUrl);
		else
			super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// With no delegate the platform default applies, and that default cancels the
		// authentication request.
		if (delegate != null)
			delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
		else
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// With no delegate the platform default cancels the load, so a page with a certificate
		// error does not load unless some client in the chain proceeds.
		if (delegate != null)
			delegate.onReceivedSslError(view, handler, error);
		else
			super.onReceivedSslError(view, handler, error);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		if (delegate != null)
			delegate.onScaleChanged(view, oldScale, newScale);
		else
			super.onScaleChanged(view, oldScale, newScale);
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		if (delegate != null)
			delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
		else
			super.onTooManyRedirects(view, cancelMsg, continueMsg);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		if (delegate != null)
			delegate.onUnhandledKeyEvent(view, event);
		else
			super.onUnhandledKeyEvent(view, event);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		// The delegate's answer is returned unchanged; true means the web view leaves the key to
		// the host.
		return delegate != null ? delegate.shouldOverrideKeyEvent(view, event) : super.shouldOverrideKeyEvent(view, event);
	}

	/**
	 * The platform's request form of this call ends here too, through WebViewClient's own
	 * default, so every decorator in the chain sees the URL.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return delegate != null ? delegate.shouldOverrideUrlLoading(view, url) : super.shouldOverrideUrlLoading(view, url);
	}
}
