package org.fenmevex.moml.webkit.pub.core;

import android.webkit.JavascriptInterface;

import org.fenmevex.moml.core.framework.WebKitObjectManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;

public class AgateObject {
	static public String TAG = "AgatePlugin";
	private MOMLUIWebView webView;
	private AgateObject$ReturnValue returnValue;
    private WebKitObjectManager objectManager;
	
    public AgateObject(WebKitObjectManager m, MOMLUIWebView webView) {
    	this.webView = webView;
    	this.objectManager = m;
    	
    }

    
	public AgateObject$ReturnValue getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(AgateObject$ReturnValue value) {
		this.returnValue = value;
	}
	
	public MOMLUIWebView getWebView() {
		return this.webView;
	}

	@JavascriptInterface
	public void addEventListener(String jsObjName, String eventName, String funcName) {
		objectManager.addEventListener(this, jsObjName, eventName, funcName);
	}

	@JavascriptInterface
	public void removeEventListener(String jsObjName, String eventName, String funcName) {
		objectManager.removeEventListener(this, jsObjName, eventName, funcName);
	}

	@JavascriptInterface
	public String runScript(String script) {
		return objectManager.execute(this, script);
	}
	
	@JavascriptInterface
	public void returnJavaScriptValue(String value) {
		returnValue.setValue(value);
	}

	@JavascriptInterface
	public String runAction(String script) {
		return runScript(script);
	}
	
	@JavascriptInterface
	public String exec(String... cmdarr) {
		return objectManager.callObjectFunction(this, cmdarr);
	}
	public String getJavascriptInterfaceNames() {
		return objectManager.describeObjects();
	}
	
	public String getFunctionNames(String jsobjname) {
		return objectManager.getObjectApis(jsobjname);
	}
}
