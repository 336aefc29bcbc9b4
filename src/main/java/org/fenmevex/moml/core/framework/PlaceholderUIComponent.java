/*
 * Minimal MOMLUIComponent standing in for a custom component. Its view is a TextView with a fixed
 * label, layout and initial update do nothing, and it has no base, no object API and no callable
 * functions. Events go to the window given at construction, and initBase only keeps the Android
 * context that getContext returns.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponent;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponentWindow;

public class PlaceholderUIComponent implements MOMLUIComponent {
	private MOMLUIComponentWindow window;
	private Context context;
	
	public PlaceholderUIComponent(MOMLUIComponentWindow window) {
		this.window = window;
	}
	
	@Override
	public View createView(Context context) {
		TextView view = new TextView(context);
		view.setText("CustomUIComponent");
		return view;
	}

	@Override
	public void layout(int width, int height, int paddingLeft, int paddingTop) {
	}

	@Override
	public void onInitialUpdate() {
	}

	@Override
	public String onEvent(String functionName, String... args) {
		// Returns the window's reply to the event unchanged.
		return window.onEventComponent(functionName, args);
	}

	@Override
	public MOMLComponent getBase() {
		return null;
	}

	@Override
	public ObjectApiInfo getObjectApiInfo() {
		return null;
	}

	@Override
	public String callFunction(String functionName, Object... args) {
		return null;
	}

	@Override
	public void initBase(Context context, MOMLComponent base, Object window, MOMLObject objectControl) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}
}
