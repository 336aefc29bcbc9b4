/*
 * A popup container control. It listens to its own touches, supplies script defaults for click and
 * back-key handling, and reports that popup show and hide effects apply. Its script API adds the
 * showEffect and hideEffect properties to the API it passes its superclass to.
 */
package org.fenmevex.moml.framework.pub.ui;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLUIPopup extends BaseControl { 
	public static ObjectApiInfo objApiInfo = null; 
	
	public MOMLUIPopup(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) { 
		super(momlContext, superView, uiElement);
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		
		setTouchListener(this);
	}
	
	@Override
	protected final String getDefaultAttrValue(String attributeName) {
		// Only these two attribute names get popup-specific default scripts; any other name falls
		// back to the base defaults.
		if(attributeName.equals("onClick")) return "'popup'";
		else if(attributeName.equals("onBackKey")) return "container.close;true;";
		
		return super.getDefaultAttrValue(attributeName);
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("POPUP", "1.1.2", "1.1.2", "", MOMLUIPopup.class.getSuperclass());
			
			objApiInfo.registerProperty("showEffect",	null,	"1.1.2", "1.1.2", "");
			objApiInfo.registerProperty("hideEffect",	null,	"1.1.2", "1.1.2", "");
		}
		
		return objApiInfo;
	}

	@Override
    public boolean usePopupEffect()
    {
    	return true;
    } 
}
