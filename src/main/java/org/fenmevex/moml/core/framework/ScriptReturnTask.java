/*
 * Delivers an asynchronous result by running the end script held in the AsyncReturnValue on the
 * thread this task is posted to.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.webkit.pub.core.AgateObject;

/** A Runnable that is posted to the UI thread for the purpose of returning a value from an asynchronous script. */
public final class ScriptReturnTask implements Runnable {

	/** An object to hold the asynchronous return value and script. */
	private AgateObject.AsyncReturnValue asyncValue;
	
	/** A string argument that can be passed with the script. */
	private final String argument;

	/** Constructs new task.
	 *
	 * @param value		An object to hold the asynchronous return value and script.
	 * @param argument	A string argument that can be passed to the script.
	 * */
	public ScriptReturnTask(AgateObject.AsyncReturnValue value, String argument) {
		asyncValue = value;
		this.argument = argument;
	}

	@Override
	public final void run() {
		// The end script's text goes through applyArguments with the argument as its only element
		// before it runs.
		String script = AgateScriptBridge.applyArguments(asyncValue.endScript.getScript(), new String[]{argument});
		// begin is called before the script runs and end after it, both on the same endScript,
		// which is also what runScript receives as its context.
		asyncValue.endScript.begin();
		AgateScriptBridge.runScript(asyncValue.endScript, script);
		asyncValue.endScript.end();
	}
}
