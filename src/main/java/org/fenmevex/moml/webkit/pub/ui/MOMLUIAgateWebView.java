/*
 * Makes the AGATEWEBVIEW element out of MOMLUIWebView. It creates a redraw-tracking WebView and
 * wraps its client in decorators for the AgateObject bridge, overlays, error fallback and a
 * snapshot overlay. It also turns OVERLAYMAP children into layouts for a lazily created overlay
 * controller. Script is sent as javascript: URLs. runJavaScript installs a SyncReturnValue and
 * blocks until the page reports the eval result. postJavaScript either sends script without
 * waiting, or installs an AsyncReturnValue that runs an end script later.
 */
package org.fenmevex.moml.webkit.pub.ui;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ErrorFallbackClient;
import org.fenmevex.moml.core.framework.OverlayControllerClient;
import org.fenmevex.moml.core.framework.ProgressChromeClient;
import org.fenmevex.moml.core.framework.RedrawTrackingWebView;
import org.fenmevex.moml.core.framework.SnapshotOverlayClient;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.ScriptObject;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;
import org.fenmevex.moml.framework.util.MOMLMisc;
import org.fenmevex.moml.webkit.pub.core.AgateObject;
import org.fenmevex.moml.webkit.ui.MOMLWebViewOverlayController;

public class MOMLUIAgateWebView extends MOMLUIWebView {

	private AgateBridgeWebViewClientDecorator bridgeDecorator;
	private MOMLWebViewOverlayController overlayController;
	private SnapshotOverlayClient rectClient;

	static public ObjectApiInfo objApiInfo;

	public MOMLUIAgateWebView(MOMLContext context, MOMLUIFrameLayout superview, DocumentNode element) {
		super(context, superview, element);
	}

	// 가짜 함수. 실제로 MOMLWebViewOverlayController 에 접근하기 위한 것. <webview.overlay>
	public static MOMLWebViewOverlayController overlayControllerOf(MOMLUIAgateWebView t) {
		// Creates the controller on first access through getOverlayController.
		return t.getOverlayController();
	}
	
	public static int urlDelayOf(MOMLUIAgateWebView t, String url) {
		return t.getUrlDelay(url);
	}

	@Override
	public boolean isAgate() {
		return true;
	}

	@Override
	protected final WebView createWebView(Context context) {
		return new RedrawTrackingWebView(this, context);
	}

	/**
	 * Each new client wraps the previous one, so the chain from the outside in is
	 * SnapshotOverlayClient, ErrorFallbackClient, OverlayControllerClient, the bridge decorator,
	 * and the superclass's client. bridgeDecorator and rectClient are only assigned here.
	 * runJavaScript, postJavaScript with an end script, and showNow all rely on this having run.
	 */
	@Override
	protected final WebViewClient createWebViewClient(WebViewClient originClient) {
		WebViewClient ret = super.createWebViewClient(originClient);

		bridgeDecorator = new AgateBridgeWebViewClientDecorator(getMomlContext(),
				this, ret);
		ret = new OverlayControllerClient(this, bridgeDecorator, getOverlayController());
		ret = new ErrorFallbackClient(this, ret);
		ret = rectClient = new SnapshotOverlayClient(this, ret);

		return ret;
	}

	// overlay 관련 동작을 위한 컨트롤러를 처음 필요할 때 만든다.
	private MOMLWebViewOverlayController getOverlayController() {
		if (this.overlayController == null) {
			this.overlayController = new MOMLWebViewOverlayController(this);
		}
		return this.overlayController;
	}

	/**
	 * The script is placed inside eval("...") in a javascript: URL, and the eval result is handed
	 * to agate.returnJavaScriptValue; if eval throws, '' is sent instead.
	 */
	static private String buildEvalUrl(String javaScriptString) {
		String result = "";

		// Backslashes must be escaped first; otherwise the backslashes added in front of quotes
		// would be doubled again. Example: a"b\c becomes a\"b\\c, which eval reads back as a"b\c.
		javaScriptString = javaScriptString.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		
		result = "javascript:{var _fret_ = ''; try{_fret_=eval(\"" + javaScriptString + "\")}catch(e){} "
			+ "agate.returnJavaScriptValue(_fret_)}";
		
		return result;
	}
	
	/**
	 * Built once, then cached in the static objApiInfo, with MOMLUIWebView named as the base
	 * class. postJavaScript is registered twice, with 1 and 2 arguments, matching the script-only
	 * form and the script-plus-end-script form.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		ObjectApiInfo apiInfo = objApiInfo;
		if (apiInfo == null) {
			apiInfo = objApiInfo =
				ObjectApiInfo.createObjectApiInfo("AGATEWEBVIEW",
						"1.1.8", "1.0.4", "",
						MOMLUIAgateWebView.class.getSuperclass());			// super is MOMLUIWebView
				
			apiInfo.registerMethod("setHtml", null, 2, "1.1.4.dev", "1.1.4", "");
			apiInfo.registerMethod("runJavaScript", null, 1, "1.1.4.dev", "1.1.4", "");
			apiInfo.registerMethod("postJavaScript", null, 1, "1.1.7.dev", "1.1.7", "");
			apiInfo.registerMethod("postJavaScript", null, 2, "1.1.7.dev", "1.1.7", "");
			apiInfo.registerMethod("showNow", null, 0, "1.1.4.dev", "1.1.4", "");
		}
		return apiInfo;
	}

	@Override
	protected final String getDefaultAttrValue(String attrname) {
		if (attrname.equals("jsBridge"))
			return "true";
		if (attrname.equals("alertTitle"))
			return "[default]";
		return super.getDefaultAttrValue(attrname);
	}

	@Override
	protected final WebChromeClient createWebChromeClient(WebChromeClient trigger) {
		// ProgressChromeClient wraps the superclass's chrome client, so it sees each callback
		// first.
		WebChromeClient chromeClient = super.createWebChromeClient(trigger);
		chromeClient = new ProgressChromeClient(this, chromeClient);
		return chromeClient;
	}

	static public String ELEMENT_OVERLAYMAP = "OVERLAYMAP";
	static public String ELEMENT_LAYOUT = "LAYOUT";
	static public String ATTR_URL = "url";
	static public String ATTR_ID = "id";
	static public String ATTR_BASE_URL = "baseUrl";
	static public String ATTR_CLASS = "class";

	/**
	 * <OVERLAYMAP>, <LAYOUT> 을 파싱하기 위한 것. 실제 overlay 관련 동작은
	 * {@link MOMLWebViewOverlayController} 에서 한다.
	 * 
	 * @see MOMLWebViewOverlayController
	 */
	private void applyOverlayMap(DocumentNode node) {
		// Only direct children named OVERLAYMAP are scanned, and inside them only direct children
		// named LAYOUT. Each LAYOUT is handed to the overlay controller, which is created on the
		// first match. A null node, or one with no children, creates nothing.
		DocumentNode overlay = null;
		DocumentNode overlaymap = node;
		if (overlaymap != null && overlaymap.getItemSize() > 0) {
			for (int i = 0; i < overlaymap.getItemSize(); i++) {
				overlay = (DocumentNode) overlaymap.getItem(i);
				if (overlay.getName().equals(MOMLUIAgateWebView.ELEMENT_OVERLAYMAP)) {
					DocumentNode layout = null;
					overlay.getAttrValue(ATTR_BASE_URL);
					for (int j = 0; j < overlay.getItemSize(); j++) {
						layout = (DocumentNode) overlay.getItem(j);
						if (layout.getName().equals(
								MOMLUIAgateWebView.ELEMENT_LAYOUT)) {
							getOverlayController().addLayout(layout);
						}
					}
				}
			}
		}
	}

	/**
	 * Sends the script without building an eval wrapper, so no value ever reaches the bridge
	 * holder.
	 */
	public void postJavaScript(String script) {
		getWebView().loadUrl("javascript:" + script);
	}

	@Override
	public void setChildElement(DocumentNode element, String dataSourceFrom, int parentRepeatIndex) {
		// Overlay layouts are read after the superclass has applied the element.
		super.setChildElement(element, dataSourceFrom, parentRepeatIndex);
		applyOverlayMap(element);
	}

	public void setHtml(String html, String baseUrl) {
		String url = "redirectbysrcwithbaseurl:" + baseUrl;
		htmlCache.put(url, html);

		String prevBase = getWebView().getUrl();
		String mimeType = "text/plain";

		// Only the exact spellings <html, <HTML, <script and <SCRIPT switch to text/html. For
		// example, "<Html><body>x" still loads as text/plain.
		if ((html.indexOf("<html") >= 0) || (html.indexOf("<HTML") >= 0) ||
				(html.indexOf("<script") >= 0) || (html.indexOf("<SCRIPT") >= 0)) {
			mimeType = "text/html";
		}
		getWebView().loadDataWithBaseURL(baseUrl, html, mimeType, "utf-8", url);
		if (prevBase == null) {
			// 빈페이지로 loadDataWithBaseURL 하고나서 clearHistory. 그래야 back 버튼에 안걸린다.
			getWebView().clearHistory();
		}
		// Every call records a WEBVIEW_PAGE action that points to this view.
		getMomlContext().getActionHistoryManager().addAction("WEBVIEW_PAGE", (Object) this);
	}

	public HashMap htmlCache = new HashMap();

	/**
	 * Saves the current holder, installs a fresh SyncReturnValue and loads the eval URL. The old
	 * holder is restored before returning, so nested or asynchronous holders survive the call.
	 */
	public String runJavaScript(String script) {
		AgateObject agateObject = bridgeDecorator.getAgateObject();
		AgateObject.ReturnValue oldValue = agateObject.getReturnValue();
		AgateObject.SyncReturnValue returnValue = new AgateObject.SyncReturnValue(agateObject);
		agateObject.setReturnValue(returnValue);
		
		script = buildEvalUrl(script);
		getWebView().loadUrl(script);
		
		// First waits up to 10 ms on the holder's monitor. setValue calls notify on that same
		// object, so a quick result ends the wait early.
		synchronized (returnValue) {
			if (returnValue.isValid == false) {
				try {
					returnValue.isWait = true;
					returnValue.wait(10);		// wait for 10 milliseconds
					returnValue.isWait = false;
				} catch (InterruptedException e) {
					// interrupted. do nothing
				}
			}
		}
		
		// If no value has arrived yet, a nested message loop keeps the calling thread processing
		// messages until setValue quits it.
		if (returnValue.isValid == false) {
			returnValue.loop();
		}
		
		String value = returnValue.getValue();
		// A null value means no result was delivered. An eval that throws still delivers '', so
		// this case is reported as an error and "" is returned.
		if (value == null) {
			getMomlContext().setError("agatewebview.runJavaScript", "runJavaScript error", "fail to make synchronized function call");
			value = "";
		}
		
		bridgeDecorator.getAgateObject().setReturnValue(oldValue);
		return value;
	}

	/**
	 * With an empty end script this behaves like postJavaScript(script). Otherwise the
	 * AsyncReturnValue puts the old holder back on its own when the value arrives, so nothing is
	 * restored here.
	 */
	public void postJavaScript(CallContext callContext, String script, String endScript) {
		if (!MOMLMisc.isNotEmpty(endScript)) {
			postJavaScript(script);
			return;
		}
		
		AgateObject agateObject = bridgeDecorator.getAgateObject();
		AgateObject.ReturnValue oldValue = agateObject.getReturnValue();
		agateObject.setReturnValue(new AgateObject.AsyncReturnValue(agateObject, new ScriptObject(callContext, endScript), oldValue));

		script = buildEvalUrl(script);
		getWebView().loadUrl(script);
	}
	
	public void showNow() {
		// Stays null until createWebViewClient has run; until then showNow does nothing.
		if (rectClient != null) {
			rectClient.startFade();
		}
	}
}
