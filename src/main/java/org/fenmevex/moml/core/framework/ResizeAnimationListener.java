/*
 * An animation listener that does nothing on start or repeat. On the end event it clears two flags
 * on the strategy's host.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Animation;

/**
 * Ends the resize animation of a rotation: once the last layout animation has run, the
 * orientation manager is idle again and takes the next orientation change.
 */
final class ResizeAnimationListener implements Animation.AnimationListener
{
	private ResizeStrategy strategy;

	ResizeAnimationListener( ResizeStrategy strategy )
	{
		this.strategy = strategy;
	}

	@Override
	public final void onAnimationStart( Animation animation )
	{
	}

	@Override
	public final void onAnimationRepeat( Animation animation )
	{
	}

	@Override
	public final void onAnimationEnd( Animation animation )
	{
		// Both flags are cleared only here, when the animation ends; a start or repeat leaves them
		// as they are.
		strategy.host.pendingAnimation = false;
		strategy.host.animationStarted = false;
	}
}
