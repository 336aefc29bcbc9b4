/*
 * Script-facing wrapper around an MOMLUIFrameLayout element. The element is held through a
 * FrameLayoutScope, and every accessor, handler setter and script call is forwarded to that scope,
 * so rebinding with setUiControl changes what all of them act on.
 */
package org.fenmevex.moml.framework.pub.core;

import android.widget.FrameLayout;

import org.fenmevex.moml.core.framework.FrameLayoutScope;
import org.fenmevex.moml.core.framework.ScriptObjectBridge;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

public class MOMLUIObject extends MOMLObject {
	private FrameLayoutScope scope;
	
	public MOMLUIObject(MOMLUIFrameLayout uiControl) {
		super(uiControl.getMomlContext(), uiControl);
		// The cast holds only while internal is the bridge returned by createInternal, which is
		// final so subclasses cannot return another type.
		scope = (FrameLayoutScope) internal;
	}

	@Override
	protected final ScriptObjectBridge createInternal(MOMLContext context, Object ui) {
		return new FrameLayoutScope((MOMLUIFrameLayout) ui);
	}

	public MOMLUIObject findWindow(String name) {
        return scope.findUIObject(name);
	}

    @Override
    public MOMLUIObject getObject(String objectType, int index) {
        ScriptObjectBridge obj = internal;
        
        return null;
    }        
	
    
    public String getElementName(){
    	return scope.getName();
    }
	
	public FrameLayout getFrameLayout() {
		return scope.getFrameLayout();
	}

	public MOMLUIObjectHandler getHandler() {
		return scope.getUiObjectHandler();
	}

	/**
	 * Return the id attribute of the element represented by the object.
	 */
	public String getIdName() {
		return scope.getId();
	}

    /**
     * Runs the script with a null target id, the same as runCommand(script, null).
     */
    public String runScript(String script) {
    	return scope.runCommand(script, null);
    }

	/**
	 * @deprecated Use {@link #runScript(String)} instead.
	 */
    @Deprecated
    public String runCommand(String command, String targetId) {
    	return scope.runCommand(command, targetId);
    }

	public void setHandler(MOMLUIObjectHandler handler) {
		scope.setUiObjectHandler(handler);
	}

	/**
	 * Attach this object with an MOML element represented by the given
	 * MOMLUIFrameLayout.
	 */
	public void setUiControl(MOMLUIFrameLayout uiControl) {
		scope.setFrameLayout(uiControl);
	}
}
