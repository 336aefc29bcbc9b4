/*
 * Animates a resize after a rotation. startAnimation records the container's current values in a
 * new MOMLInterpolationAnimation and marks the rotation as pending. finishAnimation relays out
 * and, if a rotation is still pending, starts the interpolation with a ResizeAnimationListener. A
 * second change while one is pending or running clears both flags, so the next finish only relays
 * out.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Animation;

import org.fenmevex.moml.framework.pub.core.MOMLInterpolationAnimation;

class ResizeStrategy implements RotationStrategy
{
	private MOMLInterpolationAnimation animation;
	private Animation.AnimationListener listener;
	OrientationManager host;
	
	ResizeStrategy( OrientationManager host )
	{
		super();
		
		this.host = host;

		listener = new ResizeAnimationListener( this );
	}
	private void resetFlags()
	{
		host.pendingAnimation = false;
		host.animationStarted = false;
	}

	@Override
	public void finishAnimation()
	{
		// Relayout runs before initAnimation, so the container already has its new layout when the
		// animation is set up.
		host.relayout();

		if( host.pendingAnimation )
		{
			host.pendingAnimation = false;
			host.animationStarted = true;
			
			animation.initAnimation( 
					host.getContainer(), listener );
			animation.startAnimation();
		}
	}

	@Override
	public void startAnimation( int rotation )
	{
		// Neither flag set starts a new pending resize; exactly one set cancels; both set matches
		// no branch and changes nothing.
		if( false == host.animationStarted && ( false == host.pendingAnimation ) )
		{	
			this.animation = new MOMLInterpolationAnimation();
			this.animation.setOldValues( host.getContainer() );
			host.pendingAnimation = true;
		}
		else if( true == host.pendingAnimation && ( false == host.animationStarted ) )
		{
			resetFlags();
		}
		else if( ( false == host.pendingAnimation ) && ( true == host.animationStarted ) )
		{
			resetFlags();
		}
	}
}
