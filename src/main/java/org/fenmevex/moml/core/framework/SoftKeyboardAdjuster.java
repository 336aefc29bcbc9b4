/*
 * Shifts a container up so that the focused EditText stays above the soft keyboard. The bottom of
 * the edit text plus the resolver's keyboardOffset, capped at the container's bottom, is compared
 * with the bottom of the window's visible frame, and the container's top margin is lowered by the
 * overlap.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

final class SoftKeyboardAdjuster implements Runnable {
	private final MOMLUIContainer container;
	
	private final MOMLView view;
	
	private ContainerResolver manager;
	
	SoftKeyboardAdjuster(ContainerResolver manager, MOMLUIContainer container, MOMLView view) {
		this.manager = manager;
		this.container = container;
		this.view = view;
	}
	
	@Override
	public final void run() {
		EditText edittext = manager.getFocusedEditText();
        // A zero keyboardOffset means no adjustment is made.
        if (edittext != null && manager.keyboardOffset != 0) {
        	int edittextBottom[] = new int[2];
			edittext.getLocationOnScreen(edittextBottom);
        	
        	int containerbottom[] = new int[2];
        	container.getLocationOnScreen(containerbottom);
        	int containerBottom = containerbottom[1] + container.getHeight();
			
        	Rect activityRect = new Rect(); // RootView's Rect
        	view.getRootView().getWindowVisibleDisplayFrame(activityRect);
			
			// Example: an edit text ending at 900 with offset 50 and a container bottom of 1000
			// gives 950; with a visible bottom of 800, y is 150.
			int y = Math.min(edittextBottom[1] + edittext.getHeight() + manager.keyboardOffset, containerBottom)
					- activityRect.bottom;
			
			// Skipped when nothing is covered or when getTop already equals -y, so a repeat run
			// with the same overlap does not shift again.
			if (y > 0 && container.getTop() != -y) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container
						.getLayoutParams();
				params.topMargin -= y;
				// Gravity is set to top-left so the reduced top margin moves the container from
				// the top edge.
				params.gravity = Gravity.TOP | Gravity.LEFT;
				container.setLayoutParams(params);
			}
		}
	}
}
