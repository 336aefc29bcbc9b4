/*
 * Wraps a value in a ScriptObjectBridge created at construction; the attribute, property and
 * function calls all forward to that bridge.
 */
package org.fenmevex.moml.framework.pub.core;

import org.fenmevex.moml.core.framework.ScriptObjectBridge;

public class MOMLObject {
	/**
	 * Public, so callers can read or replace the bridge directly.
	 */
	public ScriptObjectBridge internal;
	
	public MOMLObject(MOMLContext momlContext, Object valueObj) {
		if(internal == null) {
			internal = createInternal(momlContext,valueObj);
		}		
	}

	/**
	 * Called from the constructor, so a subclass override runs before that subclass's own field
	 * initialisers.
	 */
	protected ScriptObjectBridge createInternal(MOMLContext context, Object valueObj) {
		return new ScriptObjectBridge(context, valueObj);
	}
	public Object functionCall(String functionName,Object... args) {
		return internal.callFunction(functionName,args);
	}
	public String getAttribute(String attrName) {		
		return internal.getStringAttr(attrName);
	}
	public MOMLObject getObject(String path, int delayInMiliSec) {		
		return null;
	}
	public Object getProperty(String attrName) {		
		return internal.getAttr(attrName);
	}

	public double getPropertyFloat(String attrName) {		
		return internal.getNumberAttr(attrName);
	}
	public void setAttribute(String attrName, String value) {
		internal.setStringAttr(attrName, value);		
	}
	public void setProperty(String attrName, Object value) {
		internal.setAttr(attrName, value);
	}
	public void setPropertyFloat(String attrName, double value) {
		internal.setDoubleAttr(attrName, value);
	}
}
