/*
 * Runnable that calls MOMLUIContainer.applyPopupEffectsOf for its container with show set to true
 * and no shared handler. Nothing is therefore told when the effects finish.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

/**
 * Posted when a container's visibility changes after its popup targets were taken off screen:
 * plays each target's show effect, and each target comes back when its effect ends.
 */
public final class PopupHideRunnable implements Runnable
{
	private MOMLUIContainer container;

	public PopupHideRunnable(MOMLUIContainer container)
	{
		this.container = container;
	}

	@Override
	public final void run()
	{
		MOMLUIContainer.applyPopupEffectsOf(container, true, null);
	}
}
