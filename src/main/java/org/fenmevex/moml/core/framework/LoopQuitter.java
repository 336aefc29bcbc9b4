/*
 * A task that, when run on a NestedLooper's handler thread, throws LoopQuitException so that the
 * loop currently running there unwinds.
 */
package org.fenmevex.moml.core.framework;

/** Causes the specified NestedLooper to quit. */ 
final class LoopQuitter implements Runnable
{
	/** A reference to the owning NestedLooper that we are quitting. */ 
	private NestedLooper owner;
	
	/** Constructs new instance.
	 * 
	 * @param owner	The NestedLooper to quit upon running this task.
	 * */
	LoopQuitter(NestedLooper owner)
	{
		this.owner = owner;
	}

	/** Terminates the owning NestedLooper's message loop by throwing an exception
	 * on the owning NestedLooper's thread.
	 * 
	 * @see LoopQuitException
	 * */
	@Override
	public final void run()
	{
		// The exception escapes Looper.loop() and is caught in runNestedLoop.
		throw new LoopQuitException();
	}	
}
