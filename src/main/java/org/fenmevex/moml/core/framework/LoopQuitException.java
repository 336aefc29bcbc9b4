package org.fenmevex.moml.core.framework;

/** An exception thrown in a task posted to a NestedLooper's thread in order to
 * terminate that NestedLooper's message loop.
 * */
final class LoopQuitException extends RuntimeException
{
	/** Serial identifier. */
	private static final long serialVersionUID = 1L;

}
