/*
 * Static-only forwarder: findLayout passes the call context, path and autoCreate flag unchanged to
 * ContainerResolver and returns its layout.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * Path lookup for code that holds no UI manager; see ContainerResolver.findLayout.
 */
public final class UIObjectFinder {
	/**
	 * Private, as the class has only a static method.
	 */
	private UIObjectFinder() {
	}

	public static MOMLUIFrameLayout findLayout(CallContext callContext, String path, boolean autoCreate) {
		return ContainerResolver.findLayout(callContext, path, autoCreate);
	}
}
