/*
 * Rotates by snapshot. startAnimation captures the MOML view as a bitmap and counter-rotates it
 * into an ImageView on a black background layer above the view, then marks the rotation pending.
 * finishAnimation relays out and, if still pending, posts SnapshotHideRunnable after delayMillis
 * and SnapshotShowRunnable after delayMillis + hideDelay, 100 and 900 ms by default. A change
 * arriving while one is pending or running resets the flags, hides the background and removes the
 * wrapper. The layers are created once and reused.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class SnapshotRotateStrategy implements RotationStrategy
{
	/**
	 * Package-visible so the hide and show runnables can reach the layers.
	 */
	FrameLayout wrapperLayer;
	FrameLayout backgroundLayer;
	ImageView snapshotView;
	
	private int delayMillis;
	/**
	 * One of "0", "90", "180" or "270", worked out from old to new orientation and passed to the
	 * rotateScreen event.
	 */
	String rotationAngle;

	OrientationManager host;
	
	SnapshotRotateStrategy( OrientationManager host )
	{
		this.host = host;
		delayMillis = 100;
		rotationAngle = "0"; 
	}

	private void resetState()
	{
		host.pendingAnimation = false;
		host.animationStarted = false;
		// The null check covers a reset before any snapshot was taken.
		if( backgroundLayer != null )
		{
			backgroundLayer.setVisibility( View.INVISIBLE );
			host.getMomlView().removeView( wrapperLayer );
		}
	}

	@Override
	public final void finishAnimation()
	{
		host.relayout();
		
		if( ( false == host.pendingAnimation ) || ( this.backgroundLayer == null ) )
		{
			return;
		}
		
		host.pendingAnimation = false;
		host.animationStarted = true;

		new Handler().postDelayed( new SnapshotHideRunnable( this ), delayMillis );
		new Handler().postDelayed( new SnapshotShowRunnable( this ), delayMillis + host.hideDelay );
	}

	@Override
	public final void startAnimation( int rotation )
	{
		// Both flags set matches neither inner branch, so the call just returns without reset.
		if( true == host.pendingAnimation || ( true == host.animationStarted ) )
		{
			if( host.pendingAnimation && ( false == host.animationStarted ) )
			{
				resetState();
			}
			else if( ( false == host.pendingAnimation ) && ( true == host.animationStarted ) )
			{
				resetState();
			}
			return;
		}
		else
		{	
			this.host.pendingAnimation = true;
		}
		
		int realWidth = host.getMomlView().getWidth();
		int realHeight = host.getMomlView().getHeight();

		// 스냅샷과 회전을 적용할 레이아웃 정보
		FrameLayout.LayoutParams imageViewLayoutParams =
				new FrameLayout.LayoutParams( (ViewGroup.LayoutParams) host.getMomlView().getLayoutParams() );
		
		imageViewLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		rotationAngle = "0";

		// Orientation -1 (unknown) or a negative new value keeps the angle at "0".
		// host.orientation is still the old value here.
		if( ( host.orientation >= 0 ) && ( rotation >= 0 ) )
		{
			// rotationAngle 설정
			if( 2 == Math.abs( host.orientation - rotation ) )
			{
				// e.g. 1 -> 3, 0 -> 2, 3 -> 1, 2 -> 0
				rotationAngle = "180";
			} else if( ( ( rotation - host.orientation ) == 1 ) || ((rotation - host.orientation ) == -3 )  )
			{
				// 0 -> 1, 1 -> 2, 2 -> 3, 3 -> 0
				rotationAngle = "90";
			} else if( ( ( rotation - host.orientation ) == -1 ) || ( (rotation - host.orientation ) == 3 ) )
			{
				// 3 -> 2, 2 -> 1, 1 -> 0, 0 -> 3
				rotationAngle = "270";
			}
		}

		// 화면이 가로 세로로 회전될 때의 레이아웃 설정
		if( rotationAngle.equals( "90" ) || rotationAngle.equals( "270" ) )
		{
			// A quarter turn swaps the sides: a 720x1280 view gives an image area 1280 wide and
			// 720 high.
			imageViewLayoutParams.height = realWidth;
			imageViewLayoutParams.width = realHeight;
		}
		else
		{
			imageViewLayoutParams.height = realHeight;
			imageViewLayoutParams.width = realWidth;
		}

		// 회전시 맞추기 위해
		if( rotationAngle.equals( "90" ) )
		{
			imageViewLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		} 
		else if( rotationAngle.equals( "270" ) )
		{
			imageViewLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		}
		
		// Captured before the background layer is added or made visible in this call.
		Bitmap bitmap = ViewUtils.captureView( host.getMomlView(), 
				host.getMomlView().getWidth(), host.getMomlView().getHeight() );

		if( wrapperLayer == null )
		{
			wrapperLayer = new FrameLayout( host.getMomlView().getContext() );
			FrameLayout.LayoutParams frameLayoutParams =
					new FrameLayout.LayoutParams( (ViewGroup.LayoutParams) host.getMomlView().getLayoutParams() );

			frameLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			frameLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			frameLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			
			host.getMomlView().addView(
					wrapperLayer, frameLayoutParams );
		}
		
		if( backgroundLayer == null )
		{
			backgroundLayer = new FrameLayout( host.getMomlView().getContext() );
			FrameLayout.LayoutParams frameLayoutParams =
					new FrameLayout.LayoutParams( (ViewGroup.LayoutParams) host.getMomlView().getLayoutParams() );

			frameLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			frameLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			frameLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

			backgroundLayer.setBackgroundColor( Color.BLACK );
			
			snapshotView = new ImageView( host.getMomlView().getContext() );
			backgroundLayer.addView( snapshotView, imageViewLayoutParams );

			host.getMomlView().addView( backgroundLayer, frameLayoutParams );
		} else
		{
			// Removing and re-adding puts the layer last among the view's children, so it is drawn
			// on top, and the reused ImageView takes the new layout.
			host.getMomlView().removeView( backgroundLayer );
			
			snapshotView.setLayoutParams( imageViewLayoutParams );
			host.getMomlView().addView( backgroundLayer );
			
			backgroundLayer.setVisibility( View.VISIBLE );
		}
		
		Matrix matrix = new Matrix();
		// The bitmap turns opposite to the angle: 90 uses -90, 270 uses +90, and 180 uses 180.
		if( rotationAngle.equals( "90" ) )
		{
			matrix.postRotate( -90 );
		} 
		else if( rotationAngle.equals( "270" ) )
		{
			matrix.postRotate( 90 );
		} 
		else if( rotationAngle.equals( "180" ) )
		{
			matrix.postRotate( 180 );
		} 
		
		// For 90 or 270 the result has swapped dimensions, e.g. 720x1280 becomes 1280x720,
		// matching the swapped layout params.
		Bitmap converted = Bitmap.createBitmap( bitmap, 0, 0, 
				realWidth, realHeight, matrix, true );
		
		
		Drawable snapshot = new BitmapDrawable( converted );
		
		snapshotView.setImageDrawable( snapshot );	
	}
}
