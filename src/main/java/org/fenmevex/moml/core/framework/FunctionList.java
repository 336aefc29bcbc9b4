/*
 * Holds a page's functions in a LinkedHashMap keyed by name, in the order they were added, plus
 * the call context once one is set. setCallContext pushes the context to all functions, and
 * addFunction pushes it to each one added later, so adding and attaching can happen in either
 * order.
 */
package org.fenmevex.moml.core.framework;

import java.util.LinkedHashMap;

import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.CallContext;

/**
 * The functions declared by one page, looked up by name. It carries the element data (name,
 * position) of the page's first FUNCTION, and the call context of the container that holds the
 * page once the page is attached to it.
 */
public class FunctionList extends MOMLElement {
	private final LinkedHashMap functions = new LinkedHashMap();
	private CallContext callContext;

	public FunctionList() {
	}

	/**
	 * A later function with the same name replaces the earlier one.
	 */
	public void addFunction(FunctionDefinition function) {
		// A replaced entry keeps the map position of the first function with that name; a null
		// name is accepted as a key.
		functions.put(function.getName(), function);
		if (callContext != null) {
			function.setCallContext(callContext);
		}
	}

	/**
	 * The function of that name, or null.
	 */
	public FunctionDefinition getFunction(String name) {
		return (FunctionDefinition) functions.get(name);
	}

	public CallContext getCallContext() {
		return callContext;
	}

	/**
	 * Binds every function body to the container's call context.
	 */
	public void setCallContext(CallContext callContext) {
		this.callContext = callContext;
		for (Object function : functions.values()) {
			((FunctionDefinition) function).setCallContext(callContext);
		}
	}
}
