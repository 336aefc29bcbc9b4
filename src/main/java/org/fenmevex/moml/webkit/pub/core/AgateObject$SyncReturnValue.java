package org.fenmevex.moml.webkit.pub.core;

import org.fenmevex.moml.core.framework.NestedLooper;

public class AgateObject$SyncReturnValue extends AgateObject$ReturnValue {
	public boolean isValid;
	public boolean isWait;
	public boolean isLoop;
	private NestedLooper loopHelper = new NestedLooper();
	
	public AgateObject$SyncReturnValue(AgateObject agateObject) {
	}
	
	@Override
	public void setValue(String value) {
    	super.setValue(value);
    	isValid = true;
    	if (isWait) {
    		try {
    			// notify thread, waiting for object of returnValue (this)
    			this.notify();
    		} catch (IllegalMonitorStateException e) {
    			// do nothing
    		}
    	}
    	if (isLoop) {
	    	loopHelper.quitLoop();
    	}
	}
	
	public void loop() {
		this.isLoop = true;
		try {
			loopHelper.runNestedLoop();
		} catch (Exception e) {
			// do nothing
		}
	}
	
}
