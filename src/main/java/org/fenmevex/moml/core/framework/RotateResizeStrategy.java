/*
 * Combines a rotate animation with the resize behaviour. startAnimation first runs
 * ResizeStrategy's logic and then, while a resize is pending, marks it started and sets a
 * RotateAnimation on the container. finishAnimation is left empty, so finishStrategy has no effect
 * here. The inherited finish instead runs through superFinishAnimation, reached from
 * RotateAnimationListener and RotateEndRunnable.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;

final class RotateResizeStrategy extends ResizeStrategy
{
	private OrientationManager host2;

	RotateResizeStrategy( OrientationManager host )
	{
		super( host );

		host2 = host;
	}

	@Override
	public final void finishAnimation()
	{
	}
	
	
	@Override
	public final void startAnimation( int rotation )
	{
		// 상속된 ResizeStrategy 적용
		super.startAnimation( rotation );

		// 회전 적용
		applyRotateAnimation( rotation );
	}

	void superFinishAnimation()
	{
		super.finishAnimation();
	}

	private void applyRotateAnimation( int rotation )
	{
		// If the inherited step just cancelled (pending false), no rotation is set up.
		if( false == host2.pendingAnimation )
		{
			return;
		} else
		{
			if( false == host2.animationStarted )
			{
				host2.animationStarted = true;
			}
		}
		
		int fromDegree = 90;
		int toDegree = 0;

		// 회전의 중심
		int pivotX = 0;
		int pivotY = 0;
		
		// 상태바 위치 고려
		int statusBarHeight = host2.windowTop;

		// 세로 화면에서 -> 가로화면으로 라면?
		if( ( host2.orientation == 0 ) && ( rotation == 1 ) )
		{
			fromDegree = -90;
			pivotX = host2.getContainer().getWidth() / 2; 
			pivotY = (host2.getContainer().getWidth() / 2 ) - statusBarHeight;
		}
		// 세로 화면에서 <- 가로화면으로
		else if( ( host2.orientation == 0 ) && ( rotation == 3 ) )
		{
			pivotX = host2.getContainer().getHeight() / 2; 
			pivotY = (host2.getContainer().getHeight() / 2 );
		}
		// -> 세로로 돌아올때
		else if( ( host2.orientation == 1 ) && ( rotation == 0 ) )
		{
			fromDegree = 90;
			pivotX = ( host2.getContainer().getHeight() + statusBarHeight )/ 2; 
			// Division binds before the subtraction: with height 1280 and windowTop 50 this is
			// (1280 - 25) / 2 = 627.
			pivotY = ( host2.getContainer().getHeight() - statusBarHeight / 2 ) / 2;
		}
		// <- 세로로 돌아올때
		else if( ( host2.orientation == 3 ) && ( rotation == 0 ) )
		{
			fromDegree = -90;
			pivotX = host2.getContainer().getWidth() / 2; 
			pivotY = (host2.getContainer().getWidth() / 2 );
		}
		else
		{
			// Transitions not listed above turn from 0 to 90 degrees about the half-width point.
			fromDegree = 0;
			toDegree = 90;
			
			pivotX = host2.getContainer().getWidth() / 2; 
			pivotY = (host2.getContainer().getWidth() / 2 );
		}

		// true makes the set's DecelerateInterpolator apply to the rotation; the duration comes
		// from animationDuration.
		AnimationSet animationSet = new AnimationSet( true );
		
		RotateAnimation rotateAnimation = 
				new RotateAnimation( fromDegree, toDegree, pivotX, pivotY );
		
		animationSet.setInterpolator( new DecelerateInterpolator() );
		animationSet.addAnimation( rotateAnimation );
		animationSet.setDuration( host2.animationDuration );
		
		// The listener sits on the inner rotation, whose end leads to superFinishAnimation.
		rotateAnimation.setAnimationListener( new RotateAnimationListener( this ) );
		
		host2.getContainer().setAnimation( animationSet );
	}
}
