package org.fenmevex.moml.webkit.ui;

import android.webkit.JavascriptInterface;

import org.fenmevex.moml.core.framework.OverlayLayoutTask;

/**
 * The page's agateOverlay object: the page reports where an overlay's element is, and the
 * overlay is made or moved there on the main thread.
 */
public class MOMLWebViewOverlayController$OverlayLayoutScriptObject {

	/** Grey level of an overlay's placeholder view. */
	private static final int OVERLAY_GREY = 128;

	private final MOMLWebViewOverlayController controller;

	MOMLWebViewOverlayController$OverlayLayoutScriptObject(MOMLWebViewOverlayController controller) {
		this.controller = controller;
	}

	public static MOMLWebViewOverlayController controllerOf(MOMLWebViewOverlayController$OverlayLayoutScriptObject o) {
		return o.controller;
	}

	public static MOMLWebViewOverlayController.LayoutStore elementStoreOf(MOMLWebViewOverlayController$OverlayLayoutScriptObject o) {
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
		controller.pageElements().add(name);
		MOMLWebViewOverlayController.hostContainerOf(controller).getMomlContext().mainUIHandler.post(
				new OverlayLayoutTask(this).configure(name, containerId, className, left, top, width, height));
	}
}
