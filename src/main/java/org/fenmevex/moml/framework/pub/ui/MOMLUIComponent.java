/*
 * Contract between a custom component and the window that hosts it. The host asks for the view,
 * then passes it layout, the initial update and named events, each of which returns a string.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.view.View;

import org.fenmevex.moml.framework.pub.object.MOMLComponent;

/**
 * A UI component registered by class name through MOMLView.registerUIComponent; a
 * MOMLUIComponentWindow hosts its view and forwards layout, events and the initial update.
 */
public interface MOMLUIComponent extends MOMLComponent {
	View createView(Context context);

	/**
	 * Position and size of the hosting window, in pixels.
	 */
	void layout(int left, int top, int width, int height);

	void onInitialUpdate();

	String onEvent(String eventName, String... args);
}
