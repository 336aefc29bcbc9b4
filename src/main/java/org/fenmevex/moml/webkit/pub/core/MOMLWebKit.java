/*
 * Stores, in a static field, the MOMLContext that owns the given main view. It then registers the
 * web view element names with that context's UI manager: AGATEWEBVIEW and WEBVIEW2 map to
 * MOMLUIAgateWebView, and CORDOVAWEBVIEW and PHONEGAPVIEW map to MOMLUIPhonegapView.
 */
package org.fenmevex.moml.webkit.pub.core;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLView;

public class MOMLWebKit {

	public static MOMLContext momlContext;

	public static void init(MOMLView mainView) {
		// Each call replaces the static context with the one found for the new view.
		momlContext = MOMLContextManager.getInstance().findMomlContext(mainView);
		momlContext.getUIManager().registerUIClass("AGATEWEBVIEW", "org.fenmevex.moml.webkit.pub.ui."+"MOMLUIAgateWebView");
		momlContext.getUIManager().registerUIClass("CORDOVAWEBVIEW", "org.fenmevex.moml.webkit.pub.ui."+"MOMLUIPhonegapView");
		momlContext.getUIManager().registerUIClass("WEBVIEW2", "org.fenmevex.moml.webkit.pub.ui."+"MOMLUIAgateWebView");
		momlContext.getUIManager().registerUIClass("PHONEGAPVIEW", "org.fenmevex.moml.webkit.pub.ui."+"MOMLUIPhonegapView");
	}
}
