/*
 * A WebView that keeps its own reference to the last WebViewClient and WebChromeClient set on it,
 * so both can be read back later. Each setter stores the client first and then passes it to the
 * platform WebView.
 */
package org.fenmevex.moml.webkit.pub.ui;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AgateWebView extends WebView {

	public AgateWebView(Context context) {
		super(context);
	}

	private WebChromeClient webChromeClient;

    public WebChromeClient getWeChromeClient() {
		return webChromeClient;
	}

	/**
	 * Returns the stored field, which stays null until setWebViewClient has been called.
	 */
	@Override
	public WebViewClient getWebViewClient() {
		return webViewClient;
	}

	private WebViewClient webViewClient;
    
    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        super.setWebViewClient(webViewClient);
    }
    
    @Override
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
        super.setWebChromeClient(webChromeClient);
    }

}
