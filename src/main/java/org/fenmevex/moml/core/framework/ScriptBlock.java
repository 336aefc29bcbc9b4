/*
 * Keeps a list of element nodes and one call context. addNode and bindContext both hand the
 * context to the nodes, so binding before or after adding ends the same. run passes each node,
 * with that context, to the function manager in list order.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.FlowControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLFuncManager;

/**
 * The top-level script items of a page (its INIT items, or its other items outside FUNCTIONs),
 * run in document order against the container the page was loaded into.
 * <p>
 * Unlike a function call it opens no local symbol table of its own: names it assigns land in
 * the table current when it runs (the global one when a page loads), so INIT can set up values
 * that the page's later scripts read.
 * <p>
 * bindContext/run and setCallContext/execute are the same operations under the two names the
 * callers use.
 */
public class ScriptBlock {
	private final MOMLContext momlContext;
	/**
	 * Raw list: every entry is an ElementNode, which bindContext and run cast back.
	 */
	private final ArrayList nodes = new ArrayList();
	private CallContext callContext;

	public ScriptBlock(MOMLContext momlContext) {
		this.momlContext = momlContext;
	}

	public void addNode(ElementNode node) {
		nodes.add(node);
		// A node added after binding gets the context at once, like the nodes bound earlier.
		if (callContext != null) {
			node.setCallContext(callContext);
		}
	}

	public void bindContext(CallContext callContext) {
		this.callContext = callContext;
		for (int i = 0; i < nodes.size(); i++) {
			((ElementNode) nodes.get(i)).setCallContext(callContext);
		}
	}

	public void setCallContext(CallContext callContext) {
		bindContext(callContext);
	}

	/**
	 * Runs the items until one ends by RETURN, BREAK or CONTINUE. Does nothing before a context
	 * is bound.
	 */
	public void run() {
		if (callContext == null) {
			return;
		}
		MOMLFuncManager funcManager = momlContext.getFuncManager();
		for (int i = 0; i < nodes.size(); i++) {
			// The flow result is only checked here, and run returns nothing, so a RETURN never
			// reaches its caller.
			FlowControl flow = funcManager.runFunction(callContext, (ElementNode) nodes.get(i));
			if (flow != FlowControl.NONE) {
				break;
			}
		}
	}

	public void execute() {
		run();
	}
}
