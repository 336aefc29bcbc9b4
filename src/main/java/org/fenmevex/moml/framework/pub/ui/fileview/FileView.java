/*
 * Declares a file view control that adds nothing to BaseControl: its constructor passes the
 * context, parent layout and document node straight to the base class.
 */
package org.fenmevex.moml.framework.pub.ui.fileview;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

public class FileView extends BaseControl {
	
	//-----------------------------------------------------------------------------------
	//
	//	constructor
	//
	//-----------------------------------------------------------------------------------

	public FileView(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
	}

}
