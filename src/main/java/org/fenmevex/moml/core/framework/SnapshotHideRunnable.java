/*
 * Posted by SnapshotRotateStrategy; it hides the root frame layout and, while the background layer
 * shares its parent, sends a rotateScreen event whose parameter reads like "90duration=800".
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

final class SnapshotHideRunnable implements Runnable
{
	private SnapshotRotateStrategy owner;
	
	SnapshotHideRunnable( SnapshotRotateStrategy owner )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.host.getMomlView().getRoot().getFrameLayout().setVisibility(
				View.INVISIBLE );
		
		if( owner.backgroundLayer.getParent() ==
				owner.host.getMomlView().getRoot().getFrameLayout().getParent() )
		{
			ViewUtils.sendEvent( "rotateScreen", owner.rotationAngle + "duration=" + owner.host.hideDelay,
					owner.wrapperLayer, owner.backgroundLayer,
					owner.host.getMomlView().getRoot().getFrameLayout(), null );
		}
	}
}
