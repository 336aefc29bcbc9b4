/*
 * Reacts to display orientation changes by picking a RotationStrategy from the rotation mode, then
 * re-lays out the root container at the current view size. onOrientationChanged skips a repeated
 * orientation, normalizes the mode and creates the strategy only once, so the first change fixes
 * the strategy type. It records the status bar offset and lets the strategy start its animation.
 * Strategies share the pendingAnimation and animationStarted flags, windowTop and the stored
 * orientation. Their finishAnimation, reached through finishStrategy, calls back into relayout.
 */
package org.fenmevex.moml.core.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

public final class OrientationManager
{
	private ScreenHost host;
	private RotationStrategy strategy;
	
	/**
	 * Milliseconds: the snapshot strategy waits hideDelay between hiding and showing layers, and
	 * the rotate animation lasts animationDuration.
	 */
	int hideDelay = 800;
	int animationDuration = 600;

	/**
	 * Shared by whichever strategy is active; isAnimating reports true while either flag is set.
	 */
	boolean pendingAnimation = false;
	boolean animationStarted = false;
	
	/**
	 * Display rotation index as the display reports it (0 to 3), read in the constructor;
	 * strategies compare it against the new value.
	 */
	int orientation = -1;

	/**
	 * Top of the window's visible frame, used as the status bar height in RotateResizeStrategy's
	 * pivot math.
	 */
	int windowTop;
	
	/**
	 * Static, so it is shared by every OrientationManager; it is true while relayout runs.
	 */
	private static boolean rotating = false;
	
	private String rotationMode; // none / rotate / resize / rotate|resize

	public OrientationManager( ScreenHost host )
	{
		this.host = host;
		
		orientation =
				( (WindowManager) getMomlView().getContext().getSystemService(
						Context.WINDOW_SERVICE ) ).getDefaultDisplay()
						.getOrientation();
	}

	/**
	 * Accepts resize, rotate and rotate|resize, maps resize|rotate to rotate|resize, and turns
	 * anything else, null included, into none.
	 */
	private void setRotationMode( String rotationMode )
	{
		this.rotationMode = "none";
		
		if( rotationMode != null )
		{
			if( rotationMode.equals( "resize" )
					|| rotationMode.equals( "rotate" )
					|| rotationMode.equals( "rotate|resize" ) )
			{
				this.rotationMode = rotationMode;
			} else if( rotationMode.equals( "resize|rotate" ) )
			{
				this.rotationMode = "rotate|resize";
			}
		}
	}
	
	public static boolean isRotating()
	{
		return rotating;
	}

	final MOMLView getMomlView()
	{
		return host.getMomlView();
	}

	final MOMLUIContainer getContainer()
	{
		return host.getContainer();
	}

	/**
	 * When the device info has the setting rotate for this model, rotation is dropped:
	 * rotate|resize falls back to resize and rotate falls back to none.
	 */
	private void initStrategy()
	{
		if( this.strategy == null )
		{
			if( "rotate".equals( host.getContainer().getMomlContext().getDeviceInfo().getModelSetting( Build.MODEL ) ) )
			{
				if( "rotate|resize".equals( this.rotationMode ) )
				{
					this.rotationMode = "resize";
				} else if( "rotate".equals( rotationMode ) )
				{
					this.rotationMode = "none";
				}
			}

			if( this.rotationMode.equals( "resize" ) )
			{
				this.strategy = new ResizeStrategy( this );
			} else if( this.rotationMode.equals( "rotate" ) )
			{
				this.strategy = new SnapshotRotateStrategy( this );
			} else if( this.rotationMode.equals( "rotate|resize" ) )
			{
				this.strategy = new RotateResizeStrategy( this );
			} else
			{
				this.strategy = new NoRotationStrategy( this );
			}
		}
	}
	
	private void updateWindowTop()
	{
		// 상태바 위치 고려
		Rect rect = new Rect();
		// Casts the view's context to Activity, so the view must be hosted directly in an
		// Activity.
		Window window = ( (Activity) getMomlView().getContext() ).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		windowTop = rect.top;
	}
	
	public final void onOrientationChanged( String rotationMode, int orientation )
	{
		if( orientation == this.orientation )
		{
			return;
		}

		// The orientation field is updated only after startAnimation, so strategies still read the
		// old value there to work out the direction of the turn.
		this.setRotationMode( rotationMode );
		this.initStrategy();
		this.updateWindowTop();
		
		// let strategy
		strategy.startAnimation( orientation );
		
		this.orientation = orientation;
	}
	
	public final boolean isAnimating()
	{
		return pendingAnimation || animationStarted;
	}

	/**
	 * The strategy exists only after onOrientationChanged has seen a new orientation, so this must
	 * not be called before that.
	 */
	public final void finishStrategy()
	{
		strategy.finishAnimation();
	}
	
	public final void relayout()
	{
		rotating = true;
		
		MOMLUIContainer rootContainer = getContainer();
		if( rootContainer != null )
		{
			// 화면 사이즈 변경해야 리사이저블 적용이 됨
			int sw = getMomlView().getWidth();
			int sh = getMomlView().getHeight();
			// Gives the root container the full view size, e.g. "0,0,1080,1920", before its
			// children are reloaded.
			rootContainer.setLayoutValue(String.format( "0,0,%d,%d", sw, sh ));
			
			// 루트(최상위 컨테이너) 기준으로 재로딩
			ContainerResolver resolver = rootContainer.getMomlContext().getUIManager();
			// beginUpdate and endUpdate bracket the reload and resolve of every container below
			// the root.
			resolver.beginUpdate();
			rootContainer.loadContainers( rootContainer );
			resolver.resolveContainers( rootContainer );
			resolver.endUpdate();
			
			rootContainer.initialUpdate();
					
			// 전체를 다시 그린다
			rootContainer.setPreVisibility( rootContainer, 
					rootContainer.getVisibility(), rootContainer.getVisibility(), rootContainer.getVisibility() );
			rootContainer.notifyContainers( false, rootContainer, "onOrientationChanged");
	
			rotating = false;
		}
		
	}
}
