/*
 * Gives script code access to one target object: attribute reads and writes go to BaseControl
 * targets, and function calls go through MOMLContext.callObjectFunctionForJni with a CallContext
 * built in the constructor. A MOMLUIFrameLayout target serves as its own call context; any other
 * target uses the view's root container.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

public class ScriptObjectBridge {

	private MOMLContext momlContext;
	private CallContext callContext;
	private Object target;

	public ScriptObjectBridge(final MOMLContext momlContext, final Object target) {
		this.momlContext = momlContext;
		this.target = target;

		if (target instanceof MOMLUIFrameLayout) {
			this.callContext = new CallContext((MOMLUIFrameLayout) target);
		} else {
			this.callContext = new CallContext(momlContext.getMomlView().getRootContainer());
		}
	}

	public final int setDoubleAttr(final String attrName, final double attrValue) {
		return setAttr(attrName, String.valueOf(attrValue));
	}

	/**
	 * Writes only for BaseControl targets and casts the value to String, which is why
	 * setDoubleAttr converts its number first; the result is always 0.
	 */
	public final int setAttr(final String attrName, final Object attrValue) {
		if(target instanceof BaseControl){
			((BaseControl)target).setAttrValue(attrName, (String)attrValue);
		} 
		return 0 ;
	}

	public final Object getAttr(final String attrName) {
		if(target instanceof BaseControl){
			return ((BaseControl)target).getAttrValue(attrName) ;
		}
		return null;
	}

	public final Object callFunction(final String functionName, final Object... params) {
		// A null params array becomes an empty one; the call result is returned only when its
		// first slot equals RESULT_OK, otherwise null.
		final Object[] args = params == null ? new Object[0] : params;

		final Object[] funcRet = momlContext.callObjectFunctionForJni(callContext, target, functionName, new Object[0],
				args);
		if (funcRet[0].equals(JniResultKeys.RESULT_OK)) {
			return funcRet[JniResultKeys.RESULT_VALUE_INDEX];
		}

		return null;
	}

	public final void setStringAttr(final String attrName, final String attrValue) {
		if(target instanceof BaseControl){
			((BaseControl)target).setAttrValue(attrName, attrValue) ;
		}
	}

	public final String getStringAttr(final String attrName) {
		if(target instanceof BaseControl){
			return ((BaseControl)target).getAttrValue(attrName) ;
		}
		return null;
	}

	/**
	 * -1 is returned for a missing attribute or a non-BaseControl target; a non-numeric string
	 * throws NumberFormatException, while "12.5" gives 12.5.
	 */
	public final double getNumberAttr(final String attrName) {
		final Object value = getAttr(attrName);
		if (value == null) {
			return -1;
		}

		// getAttr gives the attribute value from getAttrValue as a String, so it is parsed here.
		return Double.parseDouble(value.toString());
	}

}
