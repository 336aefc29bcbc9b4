/*
 * Keeps the LAYOUT elements of one web view and, for each loaded page, turns them into native
 * overlays placed over measured page elements. pageStarted detaches the current overlays and
 * clears the loaded flag; setPageUrl records the URL that LAYOUT url patterns are matched against;
 * pageFinished sets the flag; and layoutOverlays injects a measuring script. The page answers
 * through OverlayLayoutScriptObject on a thread other than the UI thread. That object records the
 * element name and posts an OverlayLayoutTask to the MOML main handler, and applyLayout converts
 * page coordinates into web view pixels.
 */
package org.fenmevex.moml.webkit.ui;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ElementHolder;
import org.fenmevex.moml.core.framework.OverlayInfo;
import org.fenmevex.moml.core.framework.OverlayLayoutTask;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;

/**
 * Lays MOML controls over elements of the page an AGATEWEBVIEW shows. Each LAYOUT of the view's
 * OVERLAYMAP names page elements by id or by class (and, with url, the pages it is for); its
 * children are the controls. When a page has finished, a script measures those elements and
 * reports each through the page's agateOverlay object; the controls then go into a CONTAINER
 * over the element, a child of the web view that scrolls with the page. Overlays of a page are
 * taken off when another page starts and put back when their page shows again.
 */
public class MOMLWebViewOverlayController {

	/** Name under which the page reaches the overlay script object. */
	private static final String JS_NAME = "agateOverlay";

	/** The LAYOUT elements: all of them in order, and those with an id by id. */
	public static final class LayoutStore {
		/**
		 * Keeps insertion order; layoutOverlays walks this list to build its script.
		 */
		private final ArrayList elementList = new ArrayList();
		/**
		 * A later LAYOUT with the same id replaces the earlier one here, but both stay in
		 * elementList.
		 */
		private final HashMap namedElements = new HashMap();

		public ArrayList elementList() {
			return elementList;
		}

		public HashMap namedElements() {
			return namedElements;
		}
	}

	private final MOMLUIAgateWebView webView;
	private final LayoutStore layouts = new LayoutStore();
	/** Every overlay made so far; attachedOverlays holds those now in the web view. */
	private final ArrayList createdOverlays = new ArrayList();
	/**
	 * Cleared by pageStarted after each of its views has been removed from the web view.
	 */
	private final ArrayList attachedOverlays = new ArrayList();
	/** Names of the page elements the current page reported. */
	private final List pageElements = Collections.synchronizedList(new ArrayList());
	private String pageUrl;
	/**
	 * Set by pageFinished and cleared by pageStarted; refreshOverlays measures only while it is
	 * true.
	 */
	private boolean pageLoaded;

	public MOMLWebViewOverlayController(MOMLUIAgateWebView webView) {
		this.webView = webView;
		// The script object is registered once and serves every page this web view loads. The
		// measuring script returns early when window.agateOverlay is absent.
		webView.getWebView().addJavascriptInterface(new OverlayLayoutScriptObject(this),
				JS_NAME);
	}

	public static WebView webViewOf(MOMLWebViewOverlayController controller) {
		return controller.webView.getWebView();
	}

	/** The MOML control whose children the overlay containers are. */
	public static MOMLUIFrameLayout hostContainerOf(MOMLWebViewOverlayController controller) {
		return controller.webView;
	}

	public static String currentUrlOf(MOMLWebViewOverlayController controller) {
		return controller.pageUrl;
	}

	public static ArrayList createdOverlaysOf(MOMLWebViewOverlayController controller) {
		return controller.createdOverlays;
	}

	public static ArrayList attachedOverlaysOf(MOMLWebViewOverlayController controller) {
		return controller.attachedOverlays;
	}

	static LayoutStore layoutStoreOf(MOMLWebViewOverlayController controller) {
		return controller.layouts;
	}

	/**
	 * Places an overlay over its page element: the element's box in page pixels, scaled to the
	 * web view's content. A new overlay container draws its controls the first time.
	 */
	public static void applyLayout(MOMLWebViewOverlayController controller, OverlayInfo info) {
		// A container that has never drawn its controls draws them before it is sized, so it has
		// content when placed.
		if (info.view instanceof MOMLUIContainer && !((MOMLUIContainer) info.view).isInitialUpdated()) {
			((MOMLUIContainer) info.view).drawUI(null);
		}
		WebView view = webViewOf(controller);
		float scale = view.getScale();
		if (scale <= 0) {
			// not drawn yet: the page is at its initial scale, a CSS pixel per dip
			scale = view.getResources().getDisplayMetrics().density;
		}
		// AbsoluteLayout.LayoutParams takes width, height, x and y. Each page pixel value is
		// multiplied by the scale and rounded: an element 100 x 40 at 10, 20 with scale 2 gets 200
		// x 80 at 20, 40.
		info.view.setLayoutParams(new AbsoluteLayout.LayoutParams(Math.round(info.width * scale),
				Math.round(info.height * scale), Math.round(info.left * scale), Math.round(info.top * scale)));
	}

	public void addLayout(DocumentNode layout) {
		ElementHolder holder = new ElementHolder();
		holder.node = layout;
		layouts.elementList.add(holder);
		String id = layout.getAttrValue(MOMLUIAgateWebView.ATTR_ID);
		// A LAYOUT without an id is kept only in the ordered list and cannot be looked up by name.
		if (id != null && id.length() > 0) {
			layouts.namedElements.put(id, holder);
		}
	}

	/** The overlay made for the named page element, or null. */
	public OverlayInfo findOverlay(String name) {
		// Linear scan; the first overlay with that name is returned.
		for (int i = 0; i < createdOverlays.size(); i++) {
			OverlayInfo info = (OverlayInfo) createdOverlays.get(i);
			if (info.name.equals(name)) {
				return info;
			}
		}
		return null;
	}

	public List pageElements() {
		return pageElements;
	}

	public void setPageUrl(String url) {
		pageUrl = url;
	}

	/** A new page: the overlays of the last one leave the web view. */
	public void pageStarted() {
		// Cleared first so refreshOverlays does not measure the new page before it has finished.
		pageLoaded = false;
		WebView view = webViewOf(this);
		for (int i = 0; i < attachedOverlays.size(); i++) {
			view.removeView(((OverlayInfo) attachedOverlays.get(i)).view);
		}
		// createdOverlays is left untouched, so overlays made for earlier pages remain there.
		attachedOverlays.clear();
	}

	public void pageFinished() {
		pageLoaded = true;
	}

	/**
	 * Asks the page where the elements of the LAYOUTs for its URL are; each found element is
	 * reported back through agateOverlay.layout(name, containerId, className, left, top, width,
	 * height). An element named by class without an id is named class_n.
	 */
	public void layoutOverlays() {
		StringBuilder ids = new StringBuilder();
		StringBuilder classes = new StringBuilder();
		for (int i = 0; i < layouts.elementList.size(); i++) {
			DocumentNode layout = ((ElementHolder) layouts.elementList.get(i)).node;
			// LAYOUTs whose url pattern does not fit the current page are left out of the script.
			if (!isForPage(layout.getAttrValue(MOMLUIAgateWebView.ATTR_URL))) {
				continue;
			}
			String id = layout.getAttrValue(MOMLUIAgateWebView.ATTR_ID);
			String cls = layout.getAttrValue(MOMLUIAgateWebView.ATTR_CLASS);
			if (id != null && id.length() > 0) {
				// Each id and class becomes a quoted JavaScript string, comma-joined for an array
				// literal: ids a and b give 'a','b'.
				ids.append(ids.length() > 0 ? "," : "").append(quote(id));
			}
			if (cls != null && cls.length() > 0) {
				classes.append(classes.length() > 0 ? "," : "").append(quote(cls));
			}
		}
		// With nothing to measure, no script is run.
		if (ids.length() == 0 && classes.length() == 0) {
			return;
		}
		// In the script, r reports an element's bounding box plus the page scroll offsets, so
		// positions are in document rather than viewport coordinates: a top of 50 scrolled by 300
		// gives 350. The name is passed as both name and containerId. Class matches without an id
		// are named class_index, such as ad_0 and ad_1.
		webViewOf(this).loadUrl("javascript:(function(){var o=window." + JS_NAME + ";if(!o)return;"
				+ "function r(e,n,c){var b=e.getBoundingClientRect();o.layout(n,n,c,"
				+ "Math.round(b.left+window.pageXOffset),Math.round(b.top+window.pageYOffset),"
				+ "Math.round(b.width),Math.round(b.height));}"
				+ "var ids=[" + ids + "],cs=[" + classes + "],i,j;"
				+ "for(i=0;i<ids.length;i++){var e=document.getElementById(ids[i]);if(e)r(e,ids[i],'');}"
				+ "for(i=0;i<cs.length;i++){var l=document.getElementsByClassName(cs[i]);"
				+ "for(j=0;j<l.length;j++)r(l[j],l[j].id||(cs[i]+'_'+j),cs[i]);}})()");
	}

	/** Measures the page again, for elements that moved since it finished. */
	public void refreshOverlays() {
		if (pageLoaded) {
			layoutOverlays();
		}
	}

	/** Places the overlays in the web view again, after its scale or size changed. */
	public void refresh() {
		for (int i = 0; i < attachedOverlays.size(); i++) {
			applyLayout(this, (OverlayInfo) attachedOverlays.get(i));
		}
	}

	/**
	 * A LAYOUT without url is for every page; otherwise its url is a pattern as a LINK's: "*"
	 * for all, "*x*" for URLs holding x, "*x" for those ending with x, "x*" for those starting
	 * with x, else the very URL.
	 */
	private boolean isForPage(String url) {
		if (url == null || url.length() == 0) {
			return true;
		}
		// Without a known page URL, only LAYOUTs with no url apply.
		if (pageUrl == null) {
			return false;
		}
		// This test must come before the prefix and suffix checks: for "*" both of those hold, and
		// substring(1, 0) would throw.
		if (url.equals("*")) {
			return true;
		}
		boolean starts = url.startsWith("*");
		boolean ends = url.endsWith("*");
		if (starts && ends) {
			return pageUrl.indexOf(url.substring(1, url.length() - 1)) >= 0;
		}
		if (starts) {
			return pageUrl.endsWith(url.substring(1));
		}
		if (ends) {
			return pageUrl.startsWith(url.substring(0, url.length() - 1));
		}
		return pageUrl.equals(url);
	}

	private static String quote(String s) {
		// The backslash is escaped before the quote so the backslash added for the quote is not
		// doubled. The id it's becomes 'it\'s'.
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * The page's agateOverlay object: the page reports where an overlay's element is, and the
	 * overlay is made or moved there on the main thread.
	 */
	public static class OverlayLayoutScriptObject {

		/** Grey level of an overlay's placeholder view. */
		private static final int OVERLAY_GREY = 128;

		private final MOMLWebViewOverlayController controller;

		OverlayLayoutScriptObject(MOMLWebViewOverlayController controller) {
			this.controller = controller;
		}

		public static MOMLWebViewOverlayController controllerOf(OverlayLayoutScriptObject o) {
			return o.controller;
		}

		public static MOMLWebViewOverlayController.LayoutStore elementStoreOf(OverlayLayoutScriptObject o) {
			return MOMLWebViewOverlayController.layoutStoreOf(o.controller);
		}

		public static int overlayColorComponent() {
			return OVERLAY_GREY;
		}

		/**
		 * The page element name (its id, or class_n) is at left, top, width, height in page pixels;
		 * containerId is the id of the CONTAINER that holds the overlay's controls.
		 */
		@JavascriptInterface
		public void layout(String name, String containerId, String className, int left, int top, int width, int height) {
			// The name is recorded right away on the calling thread. The overlay is placed by the
			// posted task, because views may only be changed on the main thread.
			controller.pageElements().add(name);
			MOMLWebViewOverlayController.hostContainerOf(controller).getMomlContext().mainUIHandler.post(
					new OverlayLayoutTask(this).configure(name, containerId, className, left, top, width, height));
		}
	}
}
