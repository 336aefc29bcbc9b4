/*
 * Lets the orientation manager change rotation without animation. Starting only clears the
 * manager's pending and started flags, and finishing asks the manager to relayout.
 */
package org.fenmevex.moml.core.framework;

/**
 * Rotation mode "none": no animation, the layout is rebuilt for the new size at once when the
 * change is finished.
 */
final class NoRotationStrategy implements RotationStrategy
{
	private OrientationManager host;

	NoRotationStrategy( OrientationManager host )
	{
		this.host = host;
	}

	@Override
	public final void startAnimation( int rotation )
	{
		// Nothing is animated, so nothing is pending.
		host.pendingAnimation = false;
		host.animationStarted = false;
	}

	@Override
	public final void finishAnimation()
	{
		host.relayout();
	}
}
