/*
 * Runs function commands through AgateScriptBridge and looks up function definitions by dotted
 * path within document containers. functionItemExecute gates execution on the destroyed flag and
 * on where the caller's container sits, while getFunctions resolves a path to a container and a
 * name. After onDestroy, every execution returns an empty string.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

public	class 	FunctionExecutor
{
	private String relativePath = "";
	public MOMLContext momlContext;
	private boolean destroyed;
	
	public	FunctionExecutor(final MOMLContext momlContext) {
		this.momlContext = momlContext;
	}
	
	private String runCommand(final CallContext callContext, final MOMLElement func, final String cmd) {
		String r;
		final String target = func.getAttrValue("target");
		// A new bridge is built for each command with the element's target attribute, and
		// AgateScriptBridge.cleanup is called right after runScript returns.
		AgateScriptBridge scriptBridge = new AgateScriptBridge(this.momlContext, callContext, target);
		
		r = scriptBridge.runScript(func.getRelativePath(), cmd);
		AgateScriptBridge.cleanup();
		
		return r;
	}
	
	/**
	 * An empty string is the result for every skipped case; a null parent counts as allowed and
	 * runs the command.
	 */
	public final String functionItemExecute(final CallContext callContext, final ElementNode func, final String cmd) {
		String r = "";
		
		if (this.destroyed) {
			return r;
		}
		
		final MOMLUIFrameLayout parent = callContext.getParent();
		// a detached container other than the root does not run commands
		if ((parent == null) || (parent.id.equals("root")) || (parent.superView != null)) {
			r = runCommand(callContext, func, cmd);
			
		}
		else {
			return r;
		}		
		return r;
	}

	/**
	 * Prefixes the name with the enclosing document container's full id, e.g. main and f give
	 * main.f; with no container, the bare name is returned.
	 */
	public	String 	getFunctionContainerFullPath(final CallContext callContext, final String functionName) {
		final MOMLUIContainer container = BaseControl.findDocumentContainer(callContext.getParent());
		if(container != null) {
			return String.format("%s.%s", container.getFullId(), functionName);
		}
		return functionName;
	}

	/**
	 * Strips a leading "function." (9 characters), then splits at the last dot:
	 * function.main.list.f looks up container main.list through findLayout and then function f in
	 * it. A path with no dot uses the caller's parent; an unresolved container or a missing
	 * function list gives null.
	 */
	public	FunctionDefinition 	getFunctions(final CallContext callContext, String functionPath) {
		MOMLUIFrameLayout parent = callContext.getParent();
		
		if (functionPath.startsWith("function.")) {
			functionPath = functionPath.substring(9);
		}
		final int sep = functionPath.lastIndexOf(".");
		
		if(sep != -1) {
			final String containerPath = functionPath.substring(0, sep);
			final String functionNaem = functionPath.substring(sep+1);
			
			parent = this.momlContext.getUIManager().findLayout(callContext, containerPath, false);
			if (parent == null) {
				return null;
			}
			
			functionPath = functionNaem;
		}
	
		
		final MOMLUIContainer container = BaseControl.findDocumentContainer(parent);
		if(container != null) {
			final FunctionList functions = container.getFunctions();
			if(functions != null) {
				return functions.getFunction(functionPath);
			}
		}
		
		return null;
	}
	
	public String 	getRelativePath() {
		return this.relativePath;
	}
	
	public void onDestroy() {
		this.destroyed = true;
	}
	
	/**
	 * Keeps the part before the last slash, e.g. a/b/page.xml gives a/b; a path with no slash is
	 * kept whole, and null leaves the old value.
	 */
	public void setRelativePath(final String path) {
		if (path != null) {
			if (!path.contains("/")) {
				this.relativePath = path;
			} else {
				this.relativePath = path.substring(0, path.lastIndexOf("/"));
			}
		}
	}


 

}
