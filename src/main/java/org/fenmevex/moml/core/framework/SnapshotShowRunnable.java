/*
 * Works directly on the strategy's fields and on its host's animation flags.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

/**
 * Posted after SnapshotHideRunnable, once the rotate transition has had its time: shows the
 * rebuilt root again and takes the snapshot overlay away.
 */
final class SnapshotShowRunnable implements Runnable
{
	private SnapshotRotateStrategy owner;

	SnapshotShowRunnable( SnapshotRotateStrategy owner )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.host.getMomlView().getRoot().getFrameLayout().setVisibility( View.VISIBLE );

		// With no background layer there is no overlay, so only the root and the flags are reset.
		if( owner.backgroundLayer != null )
		{
			owner.backgroundLayer.clearAnimation();
			owner.backgroundLayer.setVisibility( View.INVISIBLE );
			owner.host.getMomlView().removeView( owner.wrapperLayer );
		}

		// Both flags are cleared whatever happened above.
		owner.host.pendingAnimation = false;
		owner.host.animationStarted = false;
	}
}
