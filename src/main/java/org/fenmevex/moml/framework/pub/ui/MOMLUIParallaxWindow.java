/*
 * A control that adds nothing to the base control except reading the selectContainer attribute
 * during setup, ignoring the returned value, and giving no default attribute values.
 */
package org.fenmevex.moml.framework.pub.ui;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class MOMLUIParallaxWindow extends BaseControl {
	
	public MOMLUIParallaxWindow(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) { 
		super(momlContext, superView, uiElement); 
	}
	
	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();		
		getAttrValue("selectContainer");	
	}
	
	@Override
	protected final String getDefaultAttrValue(String attributeName) {
		return null;
	}
}
