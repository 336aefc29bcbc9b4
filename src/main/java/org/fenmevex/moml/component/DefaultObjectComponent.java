/*
 * Default pass-through component. It remembers the context and owner given to initBase, and
 * forwards API info and function calls to that owner. initBase must be called first: until then
 * baseComponent is null, so the forwarding methods would throw a NullPointerException.
 */
package org.fenmevex.moml.component;

import android.content.Context;

import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * Base class of the components applications register: every call goes to baseComponent, the
 * component this one extends, so a subclass overrides only what it changes.
 */
public class DefaultObjectComponent implements MOMLComponent {

	protected Context context;
	protected MOMLComponent baseComponent;

	@Override
	public void initBase(Context context, MOMLComponent owner, Object handler, MOMLObject obj) {
		this.context = context;
		// The handler and obj arguments are not kept.
		this.baseComponent = owner;
	}

	@Override
	public MOMLComponent getBase() {
		return baseComponent;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public ObjectApiInfo getObjectApiInfo() {
		return baseComponent.getObjectApiInfo();
	}

	@Override
	public String callFunction(String functionName, Object... args) {
		return baseComponent.callFunction(functionName, args);
	}
}
