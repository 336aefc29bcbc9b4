/*
 * Script text plus parameters that run later inside the function context captured when the object
 * was built.
 */
package org.fenmevex.moml.framework.pub.core;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class ScriptObject extends ScriptContext {
	private String script;
	private String[] parameters;

	public ScriptObject(CallContext callContext, String script) {
		super(callContext);
		// An empty script leaves script null and saves no context, so runScript does nothing.
		if (MOMLMisc.isNotEmpty(script)) {
			this.script = script;
			saveFunctionContext();
		}
	}

	public String[] getParameters() {
		return parameters;
	}

	public String getScript() {
		return script;
	}

	public void runScript() {
		if (MOMLMisc.isNotEmpty(this.script) && MOMLFuncManager.isValidCallContext(this))
		{
			// end returns the state to NONE, so on a second run begin and end do nothing and the
			// script runs without the saved context.
			begin();
			String str = AgateScriptBridge.executeScript(script, parameters);
			AgateScriptBridge scriptBridge = new AgateScriptBridge(getMomlContext(), this, "");
			// The raw result goes through a bridge bound to this call context, then the engine's
			// script state is reset before the context is left.
			scriptBridge.processResult("", str);
			AgateScriptBridge.resetScriptState();
			end();
		}
	}
	
	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}
}
