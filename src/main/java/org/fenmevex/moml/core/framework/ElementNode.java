/*
 * Script items carry the call context of the container their page was attached to. Setting the
 * context on one item walks its whole nested tree depth-first, so every item sees the same context
 * whether it runs alone or inside its parent.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.CallContext;

/**
 * One item of a script body (CMD, LOOP, RETURN, ... and their nested items), as read from a page's
 * FUNCTION, INIT or main script. It is a plain element that also knows the call context of the
 * container its document was attached to; MOMLFuncManager runs the item with that context's parent.
 */
public class ElementNode extends MOMLElement {
	private CallContext callContext;

	public ElementNode() {
	}

	public CallContext getCallContext() {
		return callContext;
	}

	/**
	 * Binds this item and every nested item, since nested items are run on their own as well.
	 */
	public void setCallContext(CallContext callContext) {
		this.callContext = callContext;
		// Children that are not ElementNode get no context, and the recursion stops there, so
		// their own children are never reached.
		for (int i = 0, n = getItemSize(); i < n; i++) {
			MOMLElement child = getItem(i);
			if (child instanceof ElementNode) {
				((ElementNode) child).setCallContext(callContext);
			}
		}
	}
}
