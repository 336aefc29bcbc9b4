/*
 * A single-method callback that returns one result as a plain Object.
 */
package org.fenmevex.moml.core.framework;

/**
 * A piece of work that yields one value, run by MOMLMisc.runOffMainThread on a worker thread.
 */
public interface ResultProvider {
	Object get();
}
