/*
 * An animation listener that ignores start and repeat. On the end event it posts a
 * RotateEndRunnable, built from this listener, to a new Handler. new Handler() binds to the looper
 * of the thread that ends the animation.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.view.animation.Animation;

/**
 * Ends the rotate part of a rotate|resize change: the resize relayout and its animation are
 * posted to run after the rotation, through RotateEndRunnable.
 */
final class RotateAnimationListener implements Animation.AnimationListener
{
	RotateResizeStrategy strategy;

	RotateAnimationListener( RotateResizeStrategy strategy )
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
		// Posted, not run here, because the relayout rebuilds the views this animation is
		// still drawing.
		new Handler().post( new RotateEndRunnable( this ) );
	}
}
