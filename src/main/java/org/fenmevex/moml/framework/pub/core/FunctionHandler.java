/*
 * A handler that returns false leaves the call to the context's Java method lookup. Return is a
 * plain holder that the handler fills in place.
 */
package org.fenmevex.moml.framework.pub.core;

/**
 * An object that answers script calls itself before the context looks for a Java method.
 */
public interface FunctionHandler {
	/**
	 * Runs the named function. Returns true when the call was handled; a value for the script
	 * goes into ret.value.
	 */
	boolean callObjectFunction(String name, Return ret, Object[] args);

	/**
	 * Holds the value a handled call gives back to the script.
	 */
	class Return {
		/**
		 * Null until a handler sets it.
		 */
		public String value;
	}
}
