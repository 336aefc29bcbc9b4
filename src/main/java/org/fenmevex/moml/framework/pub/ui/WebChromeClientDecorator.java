/*
 * Forwards each WebChromeClient callback to a wrapped client when one was given, and otherwise to
 * WebChromeClientBase or platform behavior. File chooser and permission callbacks need more work:
 * a wrapped WebChromeClientBase is called directly, while for any other client the matching method
 * is looked up by name and invoked through reflection, with errors only logged. Permission
 * requests for a non-base client go through the static helper in WebChromeClientDecoratorAPI21.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class WebChromeClientDecorator extends WebChromeClientBase {

	/**
	 * May be null; each callback then falls back to the superclass, so file choosers get null and
	 * permissions are denied.
	 */
	protected WebChromeClient delegate;
	
    public WebChromeClientDecorator(WebChromeClient decoWebChromeClient) {
        delegate = decoWebChromeClient;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // The pass-throughs below share one rule: the delegate answers if present, otherwise the
        // superclass, never both.
        return delegate != null ? delegate.getDefaultVideoPoster() : super.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return delegate != null ? delegate.getVideoLoadingProgressView() : super.getVideoLoadingProgressView();
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        if (delegate != null)
            delegate.getVisitedHistory(callback);
        else
        	super.getVisitedHistory(callback);
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (delegate != null) 
            delegate.onCloseWindow(window);
        else
            super.onCloseWindow(window);
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        if (delegate != null) 
            delegate.onConsoleMessage(message, lineNumber, sourceID);
        else
        	super.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The boolean tells the WebView whether the message was handled, so it comes from
        // whichever client actually ran.
        return delegate != null ? delegate.onConsoleMessage(consoleMessage) : super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // When a delegate exists it alone decides whether a new window is created, and it receives
        // resultMsg unchanged.
        return delegate != null ? delegate.onCreateWindow(view, dialog, userGesture, resultMsg) : super.onCreateWindow(view, dialog, userGesture, resultMsg);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        if (delegate != null) 
            delegate.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
        else
        	super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (delegate != null) 
            delegate.onGeolocationPermissionsHidePrompt();
        else
        	super.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (delegate != null) 
            delegate.onGeolocationPermissionsShowPrompt(origin, callback);
        else
        	super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onHideCustomView() {
        if (delegate != null) 
            delegate.onHideCustomView();
        else
        	super.onHideCustomView();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // For the JS dialog callbacks, true means the client answers result itself, so the return
        // value comes from the same client that received result.
        return delegate != null ? delegate.onJsAlert(view, url, message, result) : super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return delegate != null ? delegate.onJsBeforeUnload(view, url, message, result) : super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return delegate != null ? delegate.onJsConfirm(view, url, message, result) : super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return delegate != null ? delegate.onJsPrompt(view, url, message, defaultValue, result) : super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsTimeout() {
        return delegate != null ? delegate.onJsTimeout() : super.onJsTimeout();
    }

    @Override
    public void onPermissionRequestCompat(Object request) {
        // A base delegate takes the Object request directly; any other client has the request
        // handed to its onPermissionRequest through reflection.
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

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (delegate != null) 
            delegate.onProgressChanged(view, newProgress);
        else
        	super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        if (delegate != null) 
            delegate.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
        else
        	super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (delegate != null) 
            delegate.onReceivedIcon(view, icon);
        else
        	super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (delegate != null) 
            delegate.onReceivedTitle(view, title);
        else
        	super.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        if (delegate != null) 
            delegate.onReceivedTouchIconUrl(view, url, precomposed);
        else
        	super.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public void onRequestFocus(WebView view) {
        if (delegate != null) 
            delegate.onRequestFocus(view);
        else
        	super.onRequestFocus(view);
    }

    /**
     * The callback goes to the same client that later receives onHideCustomView.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (delegate != null) 
            delegate.onShowCustomView(view, callback);
        else
        	super.onShowCustomView(view, callback);
    }
    
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // For a non-base delegate, a lookup failure, an exception or a non-Boolean result all end
        // in false, meaning the chooser was not handled.
        if (delegate != null) {
        	if(delegate instanceof WebChromeClientBase) {
        		return ((WebChromeClientBase)delegate).onShowFileChooser(webView, filePathCallback, fileChooserParams);
            } else {
            	try {
					Method m = delegate.getClass().getMethod("onShowFileChooser", new Class[] {WebView.class, ValueCallback.class, WebChromeClient.FileChooserParams.class});
					Object result = m.invoke(delegate, webView, filePathCallback, fileChooserParams);
					if(result != null && result instanceof Boolean) {
						return (Boolean)result;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
            }
            return false;
        } else {
        	return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }

    @Override
    public void openFileChooser(ValueCallback uploadMsg) {
        // Without a delegate, the base implementation answers uploadMsg with null at once.
        if (delegate != null) {
        	if(delegate instanceof WebChromeClientBase) {
        		((WebChromeClientBase)delegate).openFileChooser(uploadMsg);
            } else {
            	try {
					// getMethod searches public methods, inherited ones included, for this exact
					// parameter list; lookup or call errors are only logged.
					Method m = delegate.getClass().getMethod("openFileChooser", new Class[] {ValueCallback.class});
					m.invoke(delegate, uploadMsg);
				} catch(Exception e) {
					e.printStackTrace();
				}
            }
        } else 
        	super.openFileChooser(uploadMsg);
    }

    @Override
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        if (delegate != null) {
        	if(delegate instanceof WebChromeClientBase) {
        		((WebChromeClientBase)delegate).openFileChooser(uploadMsg, acceptType);
            } else {
            	try {
					// Same lookup as the one-argument form, with the accept type passed through.
					Method m = delegate.getClass().getMethod("openFileChooser", new Class[] {ValueCallback.class, String.class});
					m.invoke(delegate, uploadMsg, acceptType);
				} catch(Exception e) {
					e.printStackTrace();
				}
            }
        } else 
        	super.openFileChooser(uploadMsg, acceptType);
    }

    @Override
    public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
        if (delegate != null) {
        	if(delegate instanceof WebChromeClientBase) {
        		((WebChromeClientBase)delegate).openFileChooser(uploadMsg, acceptType, capture);
            } else {
            	try {
					// Three-argument form that also carries the capture hint, matched on these
					// exact parameter types.
					Method m = delegate.getClass().getMethod("openFileChooser", new Class[] {ValueCallback.class, String.class, String.class});
					m.invoke(delegate, uploadMsg, acceptType, capture);
				} catch(Exception e) {
					e.printStackTrace();
				}
            }
        } else 
        	super.openFileChooser(uploadMsg, acceptType, capture);
    }
}
