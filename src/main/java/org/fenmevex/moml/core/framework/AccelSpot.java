/*
 * One sprite of the tilt game, sized and placed in page units. Its view's FrameLayout params are
 * set in pixels by multiplying by the owner's parent width and height ratios. requestImage places
 * and shows the view, then asks the owner's image cache for the image at the pixel size. holds
 * compares the centres of the object and this spot. The control swaps in the shown view through
 * setView and moves the object by changing x and y.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.fenmevex.moml.framework.pub.ui.MOMLUIAccelHoleIn;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * A spot of a tilt game (ACCELHOLEIN): a HOLE, a GOAL, or the OBJECT that tilting the device
 * rolls over the board. Its layout is in the page's units and placed in the control as the
 * control's own children are; x and y are its left and top, which the object changes as it
 * rolls. The object is in a hole or goal when its centre is over the spot, or within tolerance
 * of its edge.
 */
public final class AccelSpot {
	private MOMLUIAccelHoleIn owner;
	private ImageView view;
	private String image;
	/**
	 * Size in page units; pixels are always derived from it through the owner's ratios.
	 */
	private float width, height;

	public float x, y;
	/** How far outside the spot's edge the object's centre still counts as in, in page units. */
	public float tolerance;
	/** Script run when the object gets into this spot. */
	public String onInEvent;

	public AccelSpot(MOMLUIAccelHoleIn owner, float x, float y, float width, float height, String image) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.image = image;
		// A view of its own until the control gives it the one it shows.
		this.view = new ImageView(owner.getContext());
	}

	/**
	 * Static accessors let the control read and replace the view of any spot.
	 */
	public static ImageView getView(AccelSpot spot) {
		return spot.view;
	}

	public static void setView(AccelSpot spot, ImageView view) {
		spot.view = view;
	}

	/**
	 * Places the spot's view, shows it and asks for its image at the spot's size; the control
	 * puts the image on the view under the key.
	 */
	public void requestImage(String key) {
		place();
		view.setVisibility(View.VISIBLE);
		if (MOMLMisc.isNotEmpty(image)) {
			// The image is requested at the spot's pixel size, using the same rounding as place,
			// so the image fits the view.
			MOMLUIAccelHoleIn.getImgCache(owner).loadImage(owner.getMomlContext(), image, key,
					Math.round(width * owner.getParentWidthRatio()), Math.round(height * owner.getParentHeightRatio()), "SHOW");
		}
	}

	/** Puts the view where the spot is. */
	void place() {
		// Example: with a width ratio of 1.5, a spot at x 100 and width 40 gets leftMargin 150 and
		// width 60 pixels.
		int w = Math.round(width * owner.getParentWidthRatio());
		int h = Math.round(height * owner.getParentHeightRatio());
		int left = Math.round(x * owner.getParentWidthRatio());
		int top = Math.round(y * owner.getParentHeightRatio());
		// New params are set only when the place or size has changed, which avoids a layout
		// request each time the object moves without changing its pixels.
		if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams)
				|| !isAt((FrameLayout.LayoutParams) view.getLayoutParams(), left, top, w, h)) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
			params.leftMargin = left;
			params.topMargin = top;
			view.setLayoutParams(params);
		}
	}

	/** Whether a view's layout already puts it at the place and size given, in pixels. */
	static boolean isAt(FrameLayout.LayoutParams params, int left, int top, int width, int height) {
		return params.leftMargin == left && params.topMargin == top && params.width == width && params.height == height;
	}

	float getWidth() {
		return width;
	}

	float getHeight() {
		return height;
	}

	/** Whether the centre of the object is in this spot. */
	boolean holds(AccelSpot object) {
		// Distance between the centres on each axis. Example: a 40x40 spot at (0,0) with tolerance
		// 5, and a 10x10 object at (38,0): dx is 43-20=23 and dy is 5-20 taken as 15, both within
		// 25, so the object is in.
		float dx = Math.abs(object.x + object.width / 2 - (x + width / 2));
		float dy = Math.abs(object.y + object.height / 2 - (y + height / 2));
		return dx <= width / 2 + tolerance && dy <= height / 2 + tolerance;
	}
}
