/*
 * Gives a page no files and no permissions: each file chooser callback immediately receives null,
 * onShowFileChooser reports the request as not handled, and a permission request is denied by
 * calling its deny method through reflection, so it can be passed as a plain Object.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebChromeClientBase extends WebChromeClient {

	private static void cancelCallback(ValueCallback uploadMsg) {
		uploadMsg.onReceiveValue(null);
	}

	public void openFileChooser(ValueCallback uploadMsg) {
		cancelCallback(uploadMsg);
	}
	public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
		cancelCallback(uploadMsg);
	}
	@Override
	public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
		cancelCallback(uploadMsg);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		return false;
	}

	public void onPermissionRequestCompat(Object request) {
		if(request != null) {
			try {
				request.getClass().getMethod("deny").invoke(request);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
