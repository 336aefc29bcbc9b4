/*
 * Keeps an overlay in step with the web content. Every draw compares content height and scale with
 * the previous draw and refreshes the owner's overlay at once if either changed. Once a draw finds
 * no change, a delayed RedrawCheckRunnable does one more refresh if the view is still stable. The
 * scheduled flag keeps at most one such check pending.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.Canvas;

import org.fenmevex.moml.webkit.pub.ui.AgateWebView;
import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;

/** A web view that triggers controller redraws as it resizes and scrolls. */
public final class RedrawTrackingWebView extends AgateWebView {

	/** A reference to the MOMLUIAgateWebView that created this AgateWebView. */
	MOMLUIAgateWebView owner;
	
	/** Whether the web view is stable or not. */
	boolean stable;
	
	/** Whether a post-stabilization redraw operation is scheduled or not. */
	boolean scheduled;
	
	/** The height of the content the last time it was drawn. */
	private int lastContentHeight;
	
	/** The scale of the content the last time it was drawn. */
	private float lastScale;

	/** Constructs new web view.
	 * 
	 * @param owner		The MOMLUIAgateWebView that created this web view.
	 * @param context	The Context the view is running in, through which it can
	 *                  access the current theme, resources, etc.
	 * */
	public RedrawTrackingWebView(MOMLUIAgateWebView owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int contentHeight = getContentHeight();
		float scale = getScale();
		// Example: zooming from scale 1.0 to 1.5 refreshes here and clears stable. The next draw
		// at 1.5 sets stable and posts a check, which refreshes again 100 ms later.
		if (contentHeight != lastContentHeight || lastScale != scale) {
			lastContentHeight = contentHeight;
			lastScale = scale;
			MOMLUIAgateWebView.overlayControllerOf(owner).refresh();
			stable = false;
		} else {
			// stable; set the flag and schedule a redraw if not already
			stable = true;
			if (!scheduled) {
				scheduled = true;
				getHandler().postDelayed(new RedrawCheckRunnable(this), 100L);
			}
		}
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Only an actual change of bounds posts a redraw; layout passes with unchanged bounds do
		// nothing extra.
		if (changed) {
			owner.getMomlContext().mainUIHandler.post(new RedrawRunnable(this));
		}
	}
}
