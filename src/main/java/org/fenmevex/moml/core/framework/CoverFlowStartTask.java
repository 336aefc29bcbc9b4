/*
 * A Runnable that holds its cover flow, so that the call to start can be posted to a handler with
 * a delay.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIAccelCoverFlow;

/** Starts a cover flow's tilt steering, posted a while after the cover flow's initial update. */
public class CoverFlowStartTask implements Runnable {
	private MOMLUIAccelCoverFlow coverFlow;

	public CoverFlowStartTask(MOMLUIAccelCoverFlow coverFlow) {
		this.coverFlow = coverFlow;
	}

	@Override
	public void run() {
		coverFlow.start();
	}
}
