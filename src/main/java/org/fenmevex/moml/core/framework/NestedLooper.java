/*
 * Lets code on a Looper thread block while messages keep being dispatched. runNestedLoop re-enters
 * Looper.loop(), and quitLoop posts a task that throws LoopQuitException on that thread, which
 * unwinds the innermost loop. depth counts the loops currently running.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Looper;

/** Emulates nested loops functionality. Useful for yielding to the message loop
 * when blocking the current thread until an operation on the loop completes. 
 * */
public final class NestedLooper
{
	/** A Handler that runs on the thread of the outer nested loop level. */
	private Handler handler;
	
	/** The level of nested loops of this nested looper. */
	private int depth;

	/** Constructs new instance. */
	public NestedLooper()
	{
		// A Handler built with no arguments binds to the constructing thread's Looper, so quit
		// tasks reach only loops run on that thread.
		handler = new Handler();
	}
	
	/** Runs a while loop on the message queue associated with the current thread.
	 * If this call is invoked on the main UI thread, the application-defined messages
	 * will be processed. */
	public final void runNestedLoop()
	{
		depth++;
		try
		{
			Looper.loop();
		}
		catch (LoopQuitException e) { }
		depth--;
	}
	
	/** Terminates the current while loop using the owning thread to generate the
	 * termination exception. */
	public final void quitLoop()
	{
		// With no loop running, no quit task is posted.
		if (depth > 0) handler.post(new LoopQuitter(this));
	}
}
