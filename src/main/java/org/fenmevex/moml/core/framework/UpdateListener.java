/*
 * A single callback with no arguments and no result.
 */
package org.fenmevex.moml.core.framework;

/**
 * Told when a resource update could not be installed.
 */
public interface UpdateListener {
	void onFailed();
}
