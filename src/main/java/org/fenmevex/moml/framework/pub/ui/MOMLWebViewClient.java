/*
 * Wraps a WebView client so a MOML web view can attach URL hooks, each a pattern plus attribute
 * values, and react to them as pages load. Every callback first asks getMatchingHooks which hooks
 * of a given kind match the URL. A URL with a CMD hook is never loaded: its actions run from
 * shouldOverrideUrlLoading, and the start, finish and history callbacks skip it. For other URLs,
 * ONSTART actions run when a page starts, and JSPLUGIN script files and then ONFINISH actions run
 * when it finishes. Schemes such as sms, tel, mailto and intent are handed to other apps through
 * intents.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.core.framework.CookieHelper;
import org.fenmevex.moml.core.framework.ResendClickListener;
import org.fenmevex.moml.core.framework.DontResendClickListener;
import org.fenmevex.moml.core.framework.DontResendCancelListener;
import org.fenmevex.moml.core.framework.HookUrl;
import org.fenmevex.moml.core.framework.HookType;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.object.File;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLWebViewClient extends WebViewClientDecorator {
	
	private MOMLUIWebView webView;
	private MOMLContext momlContext;
	private MOMLWebViewClientInterface listener;
	private Context context;
	/**
	 * Holds HookUrl entries in the order addHookUrl appended them, and matches are reported in
	 * that order.
	 */
	private ArrayList hookUrls = new ArrayList();

	
	public MOMLWebViewClient(WebViewClient decoWebViewClient,
							 MOMLContext momlContext,
							 MOMLUIWebView webView,
							 MOMLWebViewClientInterface listener) {
		super(decoWebViewClient);
		this.momlContext = momlContext;
		// Intents and dialogs use the context of the MOML view captured here, so that view must
		// exist when the client is built.
		context = momlContext.getMomlView().getContext();
		this.webView = webView;
		this.listener = listener;
	}
	
	private ArrayList getMatchingHooks(String url, HookType hookType) {
		
		ArrayList result = new ArrayList();
		
		if(hookUrls == null || hookUrls.size() <= 0) return result;
		for(int i = 0 ; i < hookUrls.size() ; i++) {
			String hook = null;
			if(hookType == HookType.CMD) {
				hook = ((HookUrl)hookUrls.get(i)).cmd;
			} else if(hookType == HookType.ONSTART) {
				hook = ((HookUrl)hookUrls.get(i)).onStart;
			} else if(hookType == HookType.ONFINISH) {
				hook = ((HookUrl)hookUrls.get(i)).onFinish;
			} else if(hookType == HookType.JSPLUGIN) {
				hook = ((HookUrl)hookUrls.get(i)).jsPlugin;
			}
			// Values that MOMLMisc.isValid rejects count as absent, so this entry is skipped for
			// this kind.
			if(!MOMLMisc.isValid(hook)) {
				hook = null;
			}
			if(hook != null) {
				String pattern = ((HookUrl)hookUrls.get(i)).getPattern();
				
				boolean be = false;
				if(pattern.equals("*")) be = true;
				else if(pattern.indexOf('*') >= 0) {
					if(pattern.startsWith("*") && pattern.endsWith("*")) {
						if(url.indexOf(pattern.substring(1, pattern.length() - 1)) >= 0) be = true;
					} else if(pattern.startsWith("*")) {
						if(url.endsWith(pattern.substring(1, pattern.length()))) be = true;
					} else if(pattern.endsWith("*")) {
						if(url.startsWith(pattern.substring(0, pattern.length() - 1))) be = true;
					}
				} else {
					be = url.equals(pattern);
				}
				
				if(be) {
					result.add(hook);
				}
			}
		}
		
		return result;
	}
	
	public static MOMLUIWebView getWebView(MOMLWebViewClient webViewClient) {
		return webViewClient.webView;
	}
	
	/**
	 * Each entry may name several files, split by MOMLMisc.splitItems and read through a
	 * CallContext on this web view; a failure stops the rest of that entry's files, but the next
	 * entry still runs.
	 */
	private void runJavaScriptFiles(ArrayList result) {
		CallContext callContext = new CallContext(webView);
		for(String jsPlugin : ((ArrayList<String>)result)) {
			try {
				String[] files = MOMLMisc.splitItems(jsPlugin);
				for(String file : files) {
					runJavaScript(File.read(callContext, file)); 
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each action gets the URL that triggered it; an exception is logged and the remaining actions
	 * still run.
	 */
	private void runActions(ArrayList result, String url) {
		for(String action : ((ArrayList<String>)result)) {
			try {
				webView.runAction(action, url);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Hooks are only appended, never replaced, so two entries with the same pattern both match.
	 */
	public void addHookUrl(String pattern, HashMap map) {
		HookUrl u = new HookUrl(this, (byte)0);
		u.setPattern(pattern);
		u.setAttributes(map);
		hookUrls.add(u);
	}
	
	@Override
	public void doUpdateVisitedHistory(WebView view, String url,
			boolean isReload) {
		if(getMatchingHooks(url, HookType.CMD).size() <= 0) {
			super.doUpdateVisitedHistory(view, url, isReload);
			// Each page that reaches history is recorded as a WEBVIEW_PAGE action holding this web
			// view.
			momlContext.getActionHistoryManager().add("WEBVIEW_PAGE", (Object) webView);
		} else {
			//Do nothing : CMD가 지정된 URL 호출에 대해 WebView가 이력에 남는것을 막기 위함.
		}
	}
	
	public int getUrlDelay(String url) {
		int delay = 0;
		if(hookUrls == null || hookUrls.size() <= 0) return delay;
		for(int i = 0 ; i < hookUrls.size() ; i++) {
			int hookDelay = ((HookUrl)hookUrls.get(i)).delay;
			if(hookDelay > 0) {
				String pattern = ((HookUrl)hookUrls.get(i)).getPattern();
				boolean be = false;
				if(pattern.endsWith("*")) {
					if(url.startsWith(pattern.substring(0, pattern.length() - 1))) be = true;
				} else {
					be = url.equals(pattern);
				}
				if(be) delay = Math.max(delay, hookDelay);
			}
		}
		return delay;
	}
	
	
	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		// Each lookup passes its English text as the fallback value.
		String title = momlContext.getResourceString("org_fenmevex_moml_framework_webview_formresubmission_title", "Confirm");
		String message = momlContext.getResourceString("org_fenmevex_moml_framework_webview_formresubmission_msg", "The page you're trying to view contains data that has already been submitted (\"POSTDATA\"). If you resend the data, any action the form on the page carried out (such as a search or online purchase) will be repeated.");
		String button1 = momlContext.getResourceString("org_fenmevex_moml_framework_webview_formresubmission_ok", "OK");
		String button2 = momlContext.getResourceString("org_fenmevex_moml_framework_webview_formresubmission_cancel", "Cancel");
        
        AlertDialog.Builder adb = new AlertDialog.Builder(momlContext.getMomlView().getContext());
        // OK sends the resend message; both Cancel and dismissing the dialog send dontResend.
        adb.setTitle(title)
        	.setMessage(message)
	        .setPositiveButton(button1, new ResendClickListener(resend))
	        .setNegativeButton(button2, new DontResendClickListener(dontResend))
	        .setOnCancelListener(new DontResendCancelListener(dontResend))
	        .show();
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		// Fires for every sub-resource, so this status can be reported many times per page.
		listener.notifyStatus("ONLOADRESOURCE");
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {

		// Runs for every finished page, CMD URLs included, because it comes before the hook check.
		webView.clearUriEncodeSafeFiles();
		
		if(getMatchingHooks(url, HookType.CMD).size() <= 0) {
			super.onPageFinished(view, url);
			// getInstance is called before the static syncCookies, and its return value is not
			// used.
			CookieHelper.getInstance(momlContext);
			CookieHelper.syncCookies();
			// Script files are queued to the page before the ONFINISH actions run.
			runJavaScriptFiles(getMatchingHooks(url, HookType.JSPLUGIN));
			runActions(getMatchingHooks(url, HookType.ONFINISH), url);
		} else {
			//CMD가 지정된 URL에 대해 로딩 종료 이벤트에서는 아무일도 수행하지 않음.
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		if(getMatchingHooks(url, HookType.CMD).size() <= 0) {
			super.onPageStarted(view, url, favicon);
			listener.notifyStatus("ONPAGESTARTED");
			runActions(getMatchingHooks(url, HookType.ONSTART), url);
		} else {
			//CMD가 지정된 URL에 대해 로딩 시작 이벤트에서는 아무일도 수행하지 않음.
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Every SSL error cancels the load, and super is not called.
		handler.cancel();
	}
	
	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		super.onScaleChanged(view, oldScale, newScale);
	}
	
	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg,
			Message continueMsg) {
		super.onTooManyRedirects(view, cancelMsg, continueMsg);
	}
	
	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		super.onUnhandledKeyEvent(view, event);
	}
	
	

	/**
	 * Escapes the script so it fits in a double-quoted JavaScript string, then evaluates it in the
	 * page, storing the result in the page global _fret_ and ignoring any thrown error.
	 * Backslashes are doubled first; doing that after the quote step would also double the
	 * backslashes just added. Example: a"b\c becomes a\"b\\c.
	 */
	public void runJavaScript(String script) {
		script = script.replace("\\", "\\\\");
		script = script.replace("\"", "\\\"");
		
		script = script.replace("\n", "\\n");
		script = script.replace("\r", "\\r");
		
		webView.getWebView().loadUrl("javascript:{try{_fret_=eval(\"" + script + "\")}catch(e){}}");
	}
	
	
	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return super.shouldOverrideKeyEvent(view, event);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		
		// A URL with a CMD hook is consumed: its actions run and the WebView does not load it.
		ArrayList cmds = getMatchingHooks(url, HookType.CMD);
		
		try {
			if(cmds.size() > 0) {
				runActions(cmds, url);
				result = true;
			} else {
				// Example: sms:12345?body=hi%20there gives destination 12345 and body "hi there".
				// The query is decoded first and read only when it starts with body=, taking
				// everything after it.
				if(url.startsWith("sms:")) {
					String dest = null;
					String body = null;
					
					int index = url.indexOf('?');
					if(index == -1) {
						//handle case of just a destination
						dest = url.substring(4);
					} else {
						//Get the destination before the '?'
						dest = url.substring(4, index);
						//Look for query
						String query = Uri.decode(url.substring(index + 1));
						if(query != null) {
							if(query.startsWith("body=")) {
								body = query.substring(5);
							}
						}
					}
					
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", dest, null));
					if(body != null) {
						intent.putExtra("sms_body", body);
					}
					context.startActivity(intent);
					
					return true;
				} else if(url.startsWith("tel:")) {
					// ACTION_DIAL opens the dialer with the number filled in rather than placing
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
					return true;
				} else if(url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					context.startActivity(intent);
					return true;
				} else if (url.startsWith("http://") || url.startsWith("https://") ||
					url.startsWith("file://") || url.startsWith("about:")) {
					// Returning false lets the WebView load these schemes itself.
					return false;
				} else if(url.startsWith("intent:")) {
					Intent intent;
					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				    } catch(URISyntaxException e) {
				    	return false;
				    }
					
					// Adding BROWSABLE and clearing the component and selector means only
					// activities whose intent filters accept browsable intents can receive it, not
					// a component named in the URL.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					
					// When nothing handles the intent, the package it names is searched in the
					// market app; without a package, false lets the WebView handle the URL.
					if(context.getPackageManager().resolveActivity(intent, 0) == null) {
						String fallbackUrl = intent.getPackage();
						if(fallbackUrl != null) {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + fallbackUrl));
							marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							context.startActivity(marketIntent);
							return true;
						}
						return false;
					} else {
						try {
							context.startActivity(intent);
						} catch(ActivityNotFoundException e) {
							e.printStackTrace();
						}
						// Returns true even when starting fails, so the WebView does not try to
						// load the intent URL.
						return true;	
					}
				} 
				
				//Other urls
				else {
					// Any other scheme goes to ACTION_VIEW, and the load is consumed even if no
					// app can open it.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						context.startActivity(intent);
					} catch(ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;	
				}
			}
		} catch(SecurityException e) {
			result = false;
		} catch(Exception e) {
			result = false;
		}
		
		return result;
	}
}
