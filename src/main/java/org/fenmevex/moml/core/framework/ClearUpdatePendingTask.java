/*
 * Clears the button's update-pending mark before refreshing, so an image change made from here on
 * posts a new task rather than counting on this one. A button without layout params only has its
 * mark cleared.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIEffectButton;

/**
 * Posted when an effect button's images change: its background is built again once for all the
 * image updates made before it ran, and the next update may post again.
 */
public final class ClearUpdatePendingTask implements Runnable {
	private MOMLUIEffectButton button;

	public ClearUpdatePendingTask(MOMLUIEffectButton button) {
		this.button = button;
	}

	@Override
	public void run() {
		MOMLUIEffectButton.clearUpdatePending(button);
		// A button taken off the page before the task ran has no layout to draw for.
		if (button.getLayoutParams() != null) {
			button.refresh();
		}
	}
}
