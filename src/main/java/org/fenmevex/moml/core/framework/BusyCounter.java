/*
 * A count that loader threads raise and lower under one lock.
 */
package org.fenmevex.moml.core.framework;

/**
 * Counts the resource loads started for a context. Loader threads raise it, so it is guarded.
 */
public final class BusyCounter {
	private int count;

	public BusyCounter() {
	}

	public synchronized void increase() {
		count++;
	}

	/** Ends one load that increase started. */
	public synchronized void decrease() {
		// An extra decrease at zero is ignored, so the count never goes negative.
		if (count > 0)
			count--;
	}
}
