/*
 * Hosts one component inside a BaseControl; the component is created by the context's component
 * manager from the element's name, and its view is added as a child when there is one. Calls,
 * incoming events, layout and the initial update are forwarded to the component, while
 * onEventComponent hands an event to the BaseControl's own event handling instead.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.PlaceholderUIComponent;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLUIComponentWindow extends BaseControl {
	private PlaceholderUIComponent componentListener = new PlaceholderUIComponent(this);
	private MOMLUIComponent component = null;
	
	public MOMLUIComponentWindow(MOMLContext allocator, MOMLUIFrameLayout parent, DocumentNode element) {
		super(allocator, parent, element);
		
		// The component manager receives uiObject, so one is created here if the superclass
		// constructor left it null.
		if (uiObject == null) {
			uiObject = new MOMLUIObject(this);
		}
		
		component = allocator.getComponentManager().createUIComponent(element.getName(), componentListener, uiObject);
		View componentView = component.createView(getContext());
		// A component may return no view; the window then stays empty but still forwards calls to
		// it.
		if (componentView != null) {
			addView(componentView);
		}
	}
	
	public String callFunction(String functionName, Object... args) {
		return component.callFunction(functionName, args);
	}
	
	@Override
	public String fireEvent(String eventType, String... parameters) {
		return component.onEvent(eventType, parameters);
	}
	
	public MOMLComponent getBase() {
		return component.getBase();
	}
	
	public MOMLComponent getComponent() {
		return component;
	}
	
	public ObjectApiInfo getComponentObjectApiInfo() {
		return component.getObjectApiInfo();
	}
	
	@Override
	public void momlUpdateLayout() {
		super.momlUpdateLayout();
		ViewGroup.LayoutParams params = getLayoutParams();
		// Margins from frame or linear layout params become the component's position; width and
		// height are passed as stored, so MATCH_PARENT arrives as -1.
		if (params instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)params;
			component.layout(frameParams.leftMargin, frameParams.topMargin, frameParams.width, frameParams.height);
		}
		else if (params instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)params;
			component.layout(linearParams.leftMargin, linearParams.topMargin, linearParams.width, linearParams.height);
		}
		else {
			// Other params types carry no margins, so the component is placed at 0,0.
			component.layout(0, 0, params.width, params.height);
		}
	}
	
	public String onEventComponent(String eventType, String... parameters) {
		// Calls the superclass fireEvent, skipping the override above that sends events into the
		// component.
		return super.fireEvent(eventType, parameters);
	}
	
	@Override
	protected final void onInitialUpdate() {
		super.onInitialUpdate();
		// Runs after the base control's own initial update.
		component.onInitialUpdate();
	}
}
