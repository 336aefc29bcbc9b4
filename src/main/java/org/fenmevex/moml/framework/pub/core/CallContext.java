/*
 * Records which layout made a call, its parent layout, whether the call came from a script
 * function, and an optional source-file tag. The MOMLContext and relative path for a call are
 * resolved from these two layouts, and each lookup uses its own priority.
 */
package org.fenmevex.moml.framework.pub.core;

import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class CallContext {
	/**
	 * srcFileInfo is copied through its getter, so a fallback computed from the caller is frozen
	 * into the copy as an explicit string.
	 */
	public CallContext(CallContext src) {
		this.parent = src.getParent();
		this.caller = src.getCaller();
		this.fromFunction = src.getFromFunction();
		this.srcFileInfo = src.getSrcFileInfo();
	}

	/**
	 * A null caller leaves parent and caller null and fromFunction false.
	 */
	public CallContext(MOMLUIFrameLayout caller) {
		if (caller != null) {
			this.parent = caller.superView;
			this.caller = caller;
			this.fromFunction = false;
		}
	}

	public CallContext(MOMLUIFrameLayout parent, MOMLUIFrameLayout caller, boolean fromFunction) {
		this.parent = parent;
		this.caller = caller;
		this.fromFunction = fromFunction;
	}

	/**
	 * Unlike the copy constructor, this drops any explicit srcFileInfo, so the copy falls back to
	 * the caller's file and line.
	 */
	public CallContext copy() {
		return new CallContext(parent, caller, fromFunction);
	}

	private MOMLUIFrameLayout parent;

	public MOMLUIFrameLayout getParent() {
		return parent;
	}

	public void setParent(MOMLUIFrameLayout parent) {
		this.parent = parent;
	}

	public String getParentFullId() {
		return parent != null ? parent.getFullId() : "";
	}

	private MOMLUIFrameLayout caller;

	public MOMLUIFrameLayout getCaller() {
		return caller;
	}

	public String getCallerFullId() {
		return caller != null ? caller.getFullId() : "";
	}

	private boolean fromFunction;

	public boolean getFromFunction() {
		return fromFunction;
	}

	public void setFromFunction(boolean b) {
		fromFunction = b;
	}

	private String srcFileInfo;

	/**
	 * Uses the explicit value first, then the caller element's file path with its line, such as
	 * "ui/main.xml(12)", and an empty string when neither exists.
	 */
	public String getSrcFileInfo() {
		if (MOMLMisc.isNotEmpty(srcFileInfo))
			return srcFileInfo;
		else if (caller != null)
			return caller.uiElement.getFilePath() + "(" + caller.uiElement.getLineNumber() + ")";

		return "";
	}

	/**
	 * The column number is not recorded.
	 */
	public void setSrcFileInfo(String fileName, int lineNumber, int columnNumber) {
		srcFileInfo = fileName + "(" + lineNumber + ")";
	}

	public MOMLContext getMomlContext() {
		// The caller is preferred here while getRelativePath prefers the parent, and null is
		// returned when both are null.
		if (caller != null)
			return caller.getMomlContext();
		if (parent != null)
			return parent.getMomlContext();
		return null;
	}

	public String getRelativePath() {
		if (parent != null) {
			return parent.uiElement.getRelativePath();
		} else if (caller != null)
			return caller.uiElement.getRelativePath();
		
		return null;
	}
} // end CallContext class
