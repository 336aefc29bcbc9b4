/*
 * Parses a FUNCTION id once, in the constructor, into a trimmed name and an ordered list of
 * parameter names. Body nodes are then collected as the page is read. A call context bound here is
 * passed to every body node, and each node passes it on to its nested items.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.List;

import org.fenmevex.moml.framework.pub.core.CallContext;

/**
 * One FUNCTION of a page: its name, its parameter names and the items of its body.
 * The id attribute gives both: "goRoom" declares a function without parameters and
 * "goRoom(roomId, name)" one whose arguments the body reads as roomId and name
 * (the script runtime asks getParameterIndex for the position of a name).
 */
public class FunctionDefinition {
	private final String name;
	private final ArrayList parameters = new ArrayList();
	private final ArrayList nodes = new ArrayList();

	public FunctionDefinition(String id) {
		String functionName = id;
		if (id != null) {
			int open = id.indexOf('(');
			if (open >= 0) {
				functionName = id.substring(0, open);
				int close = id.indexOf(')', open);
				// A missing ')' takes the rest of the id, so "f(a, b" still yields a and b; text
				// after ')' is ignored.
				String list = close > open ? id.substring(open + 1, close) : id.substring(open + 1);
				String[] names = list.split(",");
				for (int i = 0; i < names.length; i++) {
					String parameter = names[i].trim();
					// Empty pieces are dropped: "f()" gives no parameters and "f(a,,b)" gives [a,
					// b].
					if (parameter.length() > 0) {
						parameters.add(parameter);
					}
				}
			}
			functionName = functionName.trim();
		}
		this.name = functionName;
	}

	public String getName() {
		return name;
	}

	public void addNode(ElementNode node) {
		nodes.add(node);
	}

	/**
	 * The body items in document order.
	 */
	public List getFunctionList() {
		return nodes;
	}

	/**
	 * Position of the named parameter in the argument list, or -1 when the function declares no
	 * such parameter.
	 */
	public int getParameterIndex(String parameterName) {
		// Duplicate parameter names resolve to their first position.
		return parameters.indexOf(parameterName);
	}

	public void setCallContext(CallContext callContext) {
		for (int i = 0; i < nodes.size(); i++) {
			((ElementNode) nodes.get(i)).setCallContext(callContext);
		}
	}
}
