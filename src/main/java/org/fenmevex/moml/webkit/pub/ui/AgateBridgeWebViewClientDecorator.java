/*
 * Wraps another WebViewClient so that a web view gets an AgateObject bridge. The constructor asks
 * the context's WebKitObjectManager to attach one to the view and keeps the returned object. After
 * every finished page load, the manager injects the bridge again before the wrapped client's
 * onPageFinished runs.
 */
package org.fenmevex.moml.webkit.pub.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.fenmevex.moml.core.framework.WebKitObjectManager;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;
import org.fenmevex.moml.framework.pub.ui.WebViewClientDecorator;
import org.fenmevex.moml.webkit.pub.core.AgateObject;

public class AgateBridgeWebViewClientDecorator extends WebViewClientDecorator {
	private AgateObject agateObject;
	private MOMLUIWebView webView;
	private MOMLContext momlContext;
	public static String TAG = "AgateBridgeWebViewClientDecorator";

	public AgateBridgeWebViewClientDecorator(MOMLContext context,  MOMLUIWebView view, WebViewClient client2) {
		super(client2);
		this.momlContext = context;
		this.webView = view;
		WebKitObjectManager objectManager = WebKitObjectManager.getInstance(context);
		agateObject = objectManager.attachBridge(view);
		
	}

	public AgateObject getAgateObject() {
		return agateObject;
	}
	
    @Override
    public void onPageFinished(WebView view, String url) {
		WebKitObjectManager objstate = WebKitObjectManager.getInstance(momlContext);
		// Injection repeats on every page, because each load replaces the previous page.
		objstate.injectBridge(webView);
		
        super.onPageFinished(view, url);
    }
}
