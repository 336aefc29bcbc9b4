/*
 * Marks UILAYOUT elements as nodes that produce views. All construction is delegated to the
 * context's UI manager, which chooses the control class and reports failures.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * An element of a page's UILAYOUT, which becomes a UI control.
 */
public class DocumentNode extends MOMLElement {

	public DocumentNode() {
		super();
	}

	/**
	 * Creates the control for this element under parent (null for none): the class registered for
	 * the element name with the context's UI manager, else a registered UI component, else the
	 * placeholder for unknown elements. Returns null when none of them can be created; the
	 * failure is reported.
	 */
	public MOMLUIFrameLayout createView(MOMLContext context, MOMLUIFrameLayout parent) {
		// The node passes itself, so the manager can match the node's element name.
		return context.getUIManager().createView(this, parent);
	}
}
