/*
 * Lets scripts in a MOMLUIWebView call into Java through an object whose annotated methods hand
 * each call to a WebKitObjectManager, passing this object along. Results coming back from
 * JavaScript go through returnJavaScriptValue into whichever ReturnValue was last set with
 * setReturnValue. The plain ReturnValue only stores the string. AsyncReturnValue sends it on to
 * the main UI handler and puts back the slot it replaced. SyncReturnValue wakes a thread waiting
 * on it or ends a nested loop.
 */
package org.fenmevex.moml.webkit.pub.core;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import org.fenmevex.moml.core.framework.NestedLooper;
import org.fenmevex.moml.core.framework.ScriptReturnTask;
import org.fenmevex.moml.core.framework.WebKitObjectManager;
import org.fenmevex.moml.framework.pub.core.ScriptObject;
import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;

public class AgateObject {
	static public String TAG = "AgatePlugin";
	private MOMLUIWebView webView;
	/**
	 * Current result slot. It is replaced through setReturnValue, and an AsyncReturnValue restores
	 * the previous one once it is filled.
	 */
	private ReturnValue returnValue;
    private WebKitObjectManager objectManager;
	
    public AgateObject(WebKitObjectManager m, MOMLUIWebView webView) {
    	this.webView = webView;
    	this.objectManager = m;
    	
    }

    
	public ReturnValue getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(ReturnValue value) {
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
		// The value goes to whichever subclass is installed, so its setValue decides whether a
		// waiter is woken, a loop ended or a task posted.
		returnValue.setValue(value);
	}

	@JavascriptInterface
	public String runAction(String script) {
		return runScript(script);
	}
	
	@JavascriptInterface
	public String exec(String... cmdarr) {
		// The varargs arrive as one array and are passed on whole.
		return objectManager.callObjectFunction(this, cmdarr);
	}
	public String getJavascriptInterfaceNames() {
		return objectManager.describeObjects();
	}
	
	public String getFunctionNames(String jsobjname) {
		return objectManager.getObjectApis(jsobjname);
	}

	public static class ReturnValue {
		private String value;
	
		public ReturnValue() {
		}
	
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * A one-shot slot that chains to oldReturnValue. Nested asynchronous calls therefore unwind in
	 * reverse order as their values arrive.
	 */
	public static class AsyncReturnValue extends ReturnValue {
		public ScriptObject endScript;
		private AgateObject agateObject;
		private ReturnValue oldReturnValue;
	
		public AsyncReturnValue(AgateObject agateObject, ScriptObject endScript, ReturnValue oldReturnValue) {
			this.agateObject = agateObject;
			this.endScript = endScript;
			this.oldReturnValue = oldReturnValue;
		}
	
		@Override
		public void setValue(String value) {
	    	super.setValue(value);
	    	endScript.getMomlContext().mainUIHandler.post(new ScriptReturnTask(this, value));
	    	// Runs after posting, so the next returned value goes to the slot that was active
	    	// before this one.
	    	agateObject.setReturnValue(oldReturnValue);
		}
	}

	public static class SyncReturnValue extends ReturnValue {
		public boolean isValid;
		public boolean isWait;
		public boolean isLoop;
		private NestedLooper loopHelper = new NestedLooper();
	
		public SyncReturnValue(AgateObject agateObject) {
		}
	
		@Override
		public synchronized void setValue(String value) {
	    	super.setValue(value);
	    	// Set before the checks, so a loop that starts later still sees the value and quits at
	    	// once.
	    	isValid = true;
	    	if (isWait) {
	    		try {
	    			// notify thread, waiting for object of returnValue (this)
	    			this.notify();
	    		} catch (IllegalMonitorStateException e) {
	    			// do nothing
	    		}
	    	}
	    	if (isLoop) {
		    	loopHelper.quitLoop();
	    	}
		}
	
		public void loop() {
			// isLoop is set from inside the nested loop, where quitLoop reaches it; a value that
			// came before then ends the loop at once.
			new Handler().post(new Runnable() {
				public void run() {
					synchronized (SyncReturnValue.this) {
						isLoop = true;
						if (isValid)
							loopHelper.quitLoop();
					}
				}
			});
			try {
				loopHelper.runNestedLoop();
			} catch (Exception e) {
				// do nothing
			}
		}
	
	}
}
