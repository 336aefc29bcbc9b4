/*
 * Declares the native hooks of the script engine: static calls that clone, create, save and
 * restore local symbol tables and function parameters, and instance calls that evaluate a source
 * string to a string, long or double. Only setErrorMessage has a Java body.
 */
package org.fenmevex.moml.framework.pub.core;

public class MOMLScriptManager {
	public static final String TAG = "MOMLScriptManager";

	/**
	 * The int returned by cloneLocalSymbolTable is an id that restoreLocalSymbolTable later takes
	 * back.
	 */
	public static native int cloneLocalSymbolTable();
	public static native int createLocalSymbolTable();

	public static native int getLocalSymbolTableId();
	public static native void releaseLocalSymbolTable();

	public static native void restoreFunctionParameters(int funcContextId);
	public static native int restoreLocalSymbolTable(int localSymId, boolean bParent);
	
	public static native int saveFunctionParameters();
	/**
	 * Looks up the context by id through the MOMLContextManager singleton and shows the error with
	 * the detail prefixed by the caller's source file info, as srcFileInfo + " : " + detail.
	 */
	public static int setErrorMessage(String contextId, final CallContext callContext,
			final String errorCode, final String desc, final String detail) 
	{
		return MOMLContextManager.getInstance().getMomlContext(contextId).nativeShowErrorMessage(
				errorCode, desc, callContext.getSrcFileInfo() + " : " + detail);
	}

	public static native void setFunctionParameters(int funcContextId);public native String parseKey(String key);
	public native String parserResultStr(String src, CallContext context, String funcName);
	public native long parserResultLong(String src, CallContext context, String funcName);

	public native double parserResultDouble(String src, CallContext context, String funcName);
}
