/*
 * Adds the platform onPermissionRequest callback and routes it like onPermissionRequestCompat: to
 * a base delegate directly, to another client through reflection, or to the base's deny when there
 * is no delegate.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.lang.reflect.Method;

public class WebChromeClientDecoratorAPI21 extends WebChromeClientDecorator {
	
	public WebChromeClientDecoratorAPI21(WebChromeClient decoWebChromeClient) {
		super(decoWebChromeClient);
	}
	
	/**
	 * Looks up a public onPermissionRequest(PermissionRequest) on the delegate's runtime class; on
	 * any failure the error is logged and nothing here grants or denies the request.
	 */
	public static void callOnPermissionRequest(WebChromeClient delegate, Object request) {
		try {
			Method m = delegate.getClass().getMethod("onPermissionRequest", new Class[] {PermissionRequest.class});
			m.invoke(delegate, request);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		if(delegate != null) {
			if(delegate instanceof WebChromeClientBase) {
				((WebChromeClientBase)delegate).onPermissionRequestCompat(request);
			} else {
				WebChromeClientDecoratorAPI21.callOnPermissionRequest(delegate, request);
			}
		} else {
			super.onPermissionRequestCompat(request);
		}
	}
}
