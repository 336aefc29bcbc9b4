/*
 * Runs the finish step RotateResizeStrategy inherits, which relays out and starts the resize, for
 * the listener's strategy.
 */
package org.fenmevex.moml.core.framework;

final class RotateEndRunnable implements Runnable
{
	private RotateAnimationListener rotateAnimationListener;
	
	RotateEndRunnable( RotateAnimationListener rotateAnimationListener )
	{
		this.rotateAnimationListener = rotateAnimationListener;
	}
	
	@Override
	public final void run() 
	{
		rotateAnimationListener.strategy.superFinishAnimation();
	}
}
