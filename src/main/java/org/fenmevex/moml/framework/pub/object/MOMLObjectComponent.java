/*
 * Connects a registered component to the script object registry. The constructor asks the
 * context's component manager to build the component under name. It passes a
 * MOMLBaseObjectComponent that wraps this object as the root base, and a new MOMLObject for
 * scripts. getDefaultName returns the registration name, so the object manager files the object
 * under it. When no component was created, API lookups and calls give null.
 */
package org.fenmevex.moml.framework.pub.object;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * The script object of an object component registered with MOMLView.registerObjectComponent: it
 * is found under the registered name, and scripts call the functions the component's API info
 * declares. The component chain is built by the context's component manager, ending in a
 * MOMLBaseObjectComponent.
 */
public class MOMLObjectComponent extends DeviceBase {
	private String name;
	private MOMLComponent component;

	public MOMLObjectComponent(MOMLContext context, String name) {
		super(context);
		this.name = name;
		// The component is created once, here; when the manager gives null, every call afterwards
		// returns null.
		this.component = context.getComponentManager().createComponent(name, new MOMLBaseObjectComponent(this),
				new MOMLObject(context, this));
	}

	@Override
	public String getDefaultName() {
		return name;
	}

	public MOMLComponent getComponent() {
		return component;
	}

	/**
	 * The API of the component, or null when it could not be created.
	 */
	public ObjectApiInfo getComponentObjectApiInfo() {
		return component != null ? component.getObjectApiInfo() : null;
	}

	public String callFunction(String functionName, Object... args) {
		return component != null ? component.callFunction(functionName, args) : null;
	}
}
