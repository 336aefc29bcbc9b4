/*
 * Keeps the script function context and local symbol table of a call so they can be re-entered
 * later. State moves NONE to SAVED in saveFunctionContext, SAVED to USE in begin, and USE back to
 * NONE in end; a call made in any other state does nothing.
 */
package org.fenmevex.moml.framework.pub.core;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.ScriptState;

public class ScriptContext extends CallContext {
	private ScriptState state = ScriptState.NONE;
	private int functionContextId;	
	private int savedSymbolTableId;
	private int restoredSymbolTableId;

	public ScriptContext(CallContext callContext) {
		super(callContext);
	}		

	public void begin() {
		// Re-enters the saved function context and restores the cloned table, keeping the returned
		// id so that end can restore it.
		if (state == ScriptState.SAVED) {
			state = ScriptState.USE;
			AgateScriptBridge.enterFunctionContext(functionContextId);
			restoredSymbolTableId = MOMLScriptManager.restoreLocalSymbolTable(savedSymbolTableId, false);
		}
	}

	/**
	 * On a saved context this enters and leaves it once, ending in NONE; otherwise both calls do
	 * nothing.
	 */
	public void clear() {
		begin();
		end();
	}

	public void end() {
		if (state == ScriptState.USE) {
			state = ScriptState.NONE;
			AgateScriptBridge.exitFunctionContext(functionContextId);
			MOMLScriptManager.restoreLocalSymbolTable(restoredSymbolTableId, true);
		}
	}

	public void saveFunctionContext() {
		// Saved only once: a second call while SAVED or USE keeps the first ids.
		if (state == ScriptState.NONE) {
			state = ScriptState.SAVED;
			functionContextId = AgateScriptBridge.currentFunctionContextId();
			savedSymbolTableId = MOMLScriptManager.cloneLocalSymbolTable();
		}
	}
}
