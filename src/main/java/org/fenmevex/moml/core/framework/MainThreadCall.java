/*
 * Runs an agate script on whichever thread executes this task. It reports back through two
 * one-element arrays shared with the poster, which waits on the finished flag.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.CallContext;

/** Runs an agate script on the main thread. */
final class MainThreadCall implements Runnable
{
	/** A string reference that accepts return results of the executed script. */
	private final String[] result;

	/** The call context to use for this call. */
	private final CallContext context;

	/** The agate script to execute. */
	private final String script;

	/** A boolean reference that accepts whether the call is done. */
	private final boolean[] finished;

	MainThreadCall(String[] result, CallContext context, String script,	boolean[] finished)
	{
		this.result = result;
		this.context = context;
		this.script = script;
		this.finished = finished;
	}

	@Override
	public final void run()
	{
		result[0] = AgateScriptBridge.runScript(context, script);
		// Set only after the result has been stored; the poster stops waiting once this is true.
		finished[0] = true;
	}
}
