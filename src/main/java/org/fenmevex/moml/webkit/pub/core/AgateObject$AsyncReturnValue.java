package org.fenmevex.moml.webkit.pub.core;

import org.fenmevex.moml.core.framework.ScriptReturnTask;
import org.fenmevex.moml.framework.pub.core.ScriptObject;

public class AgateObject$AsyncReturnValue extends AgateObject$ReturnValue {
	public ScriptObject endScript;
	private AgateObject agateObject;
	private AgateObject$ReturnValue oldReturnValue;
	
	public AgateObject$AsyncReturnValue(AgateObject agateObject, ScriptObject endScript, AgateObject$ReturnValue oldReturnValue) {
		this.agateObject = agateObject;
		this.endScript = endScript;
		this.oldReturnValue = oldReturnValue;
	}
	
	@Override
	public void setValue(String value) {
    	super.setValue(value);
    	endScript.getMomlContext().mainUIHandler.post(new ScriptReturnTask(this, value));
    	agateObject.setReturnValue(oldReturnValue);
	}
}
