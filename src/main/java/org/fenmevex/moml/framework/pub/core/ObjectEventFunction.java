/*
 * Pairs the name of a script function with the call context it should run in.
 */
package org.fenmevex.moml.framework.pub.core;

public class ObjectEventFunction	 {
	
	private String funcName;
	private CallContext callContext;
	
	public ObjectEventFunction(String funcName) {
		this.funcName = funcName;
	}

	public final CallContext getCallContext() {
		return callContext;
	}
	
	public String getFuncName() {
		return funcName;
	}
	
	/**
	 * A null argument is ignored, so once set the context can be replaced but never cleared.
	 */
	public void setCallContext(CallContext callContext) {
		if (callContext != null) 
			this.callContext = callContext;
	}	
}
