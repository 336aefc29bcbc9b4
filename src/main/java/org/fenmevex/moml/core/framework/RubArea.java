/*
 * Keeps an area's layout in page units and converts it to pixels with the rub view's width and
 * height ratios each time it places, sizes or hit-tests its view. start copies whatever the view's
 * background is into a mutable bitmap, the cover, which then becomes the background. rub clears
 * circles of that cover and adds time to elapsed, and the whole cover is erased the first time
 * elapsed reaches duration. The touch listener reads and sets inside and calls contains, rub and
 * moveTo. setView replaces the view and lays it out at once.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.fenmevex.moml.framework.pub.ui.MOMLUIRubView;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * A part of a rub view: a RUBAREA, whose image is a cover that the finger rubs away to show what
 * lies below, or the HAND, the image shown where the finger rubs. Its layout is in the page's
 * units and placed in the rub view as the view's own children are.
 *
 * Rubbing clears the cover in a circle around the finger. The time the finger spends moving on
 * an area counts towards its duration; once that is reached the rest of the cover goes at once
 * and the area's onRub runs. Entering and leaving an area run its onTouchIn and onTouchOut.
 */
public final class RubArea {
	/** Radius of the finger's rubbing, in the page's units. */
	private static final float BRUSH = 12.0f;

	private MOMLUIRubView owner;
	private ImageView view;
	private String image;
	/**
	 * Size in page units, turned into pixels by pixelWidth and pixelHeight.
	 */
	private float width, height;

	/** Left and top, in the page's units. */
	public float x, y;
	/** Milliseconds of rubbing that clear the area. */
	public float duration;
	/** Milliseconds rubbed so far. */
	public float elapsed;
	public String onRub;
	public String onTouchIn;
	public String onTouchOut;

	/** The finger is on the area. */
	boolean inside;
	/** The cover being rubbed away: the area's image at the view's size, as its own pixels. */
	private Bitmap cover;
	/**
	 * The drawable that wraps cover. start compares the view's background to it by identity, to
	 * tell an existing cover from a newly shown image.
	 */
	private BitmapDrawable coverDrawable;

	public RubArea(MOMLUIRubView owner, int x, int y, int width, int height, String image) {
		this(owner, (float) x, (float) y, (float) width, (float) height, image);
	}

	public RubArea(MOMLUIRubView owner, float x, float y, float width, float height, String image) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.image = image;
		// A view of its own until the rub view gives it the one it shows.
		this.view = new ImageView(owner.getContext());
	}

	public static ImageView getView(RubArea area) {
		return area.view;
	}

	public static void setView(RubArea area, ImageView view) {
		area.view = view;
		// Laid out at once, so the new view takes the area's place without waiting for the next
		// update.
		area.update();
	}

	/**
	 * Asks for the area's image at the area's size; the rub view puts it on the view under the
	 * key.
	 */
	public void loadImage(String key) {
		// An area with no image requests nothing.
		if (!MOMLMisc.isNotEmpty(image)) {
			return;
		}
		String path = owner.getMomlContext().getResFileManager().calculateResPath(owner.getResPath(image));
		if (path != null) {
			// The image is requested at the area's pixel size, not its page-unit size.
			MOMLUIRubView.getImgCache(owner).loadImage(owner.getMomlContext(), path, key, pixelWidth(), pixelHeight(), "SHOW");
		}
	}

	/** Places the view at the area's layout and shows it. */
	public void update() {
		// Example: x 50 with a width ratio of 1.5 gives a left margin of 75 pixels.
		int left = Math.round(x * owner.getParentWidthRatio());
		int top = Math.round(y * owner.getParentHeightRatio());
		// Laid out again only when moved or resized, as the rub view updates its areas on every
		// layout pass.
		if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams) || !AccelSpot.isAt(
				(FrameLayout.LayoutParams) view.getLayoutParams(), left, top, pixelWidth(), pixelHeight())) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pixelWidth(), pixelHeight());
			params.leftMargin = left;
			params.topMargin = top;
			view.setLayoutParams(params);
		}
		// Made visible even when the params were unchanged. This is what shows the hand again
		// after the touch listener hid it on a lift.
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Makes the area ready to be rubbed: its cover is taken from the image the view shows now,
	 * unless the cover already is that image at this size, so what has been rubbed away stays.
	 */
	public void start() {
		Drawable shown = view.getBackground();
		int w = pixelWidth();
		int h = pixelHeight();
		// No background, or a width or height of zero or less, leaves any cover untouched. So does
		// a background that already is this cover at this size, which keeps the rubbed pixels. A
		// new image or a new size builds a fresh cover, and rubbing starts over on it.
		if (shown == null || w <= 0 || h <= 0
				|| (shown == coverDrawable && cover.getWidth() == w && cover.getHeight() == h)) {
			return;
		}

		Bitmap bitmap;
		if (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null) {
			// Scaled to the view's pixels and copied as a mutable ARGB_8888 bitmap, because
			// setPixels and eraseColor write to it.
			bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) shown).getBitmap(), w, h, true)
					.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// A colour background becomes a bitmap filled with that colour; any other drawable is
			// drawn at the view's size.
			if (shown instanceof ColorDrawable) {
				bitmap.eraseColor(((ColorDrawable) shown).getColor());
			} else {
				shown.setBounds(0, 0, w, h);
				shown.draw(new Canvas(bitmap));
			}
		}
		cover = bitmap;
		coverDrawable = new BitmapDrawable(owner.getResources(), bitmap);
		// From now on the view's background is the cover, so the next start recognises it and
		// keeps it.
		view.setBackgroundDrawable(coverDrawable);
	}

	/** Whether the point of the rub view, in pixels, is on the area. */
	boolean contains(float px, float py) {
		// Uses the view's laid-out edges: left and top are inclusive, right and bottom exclusive.
		// A view that is not visible never contains the point.
		return view.getVisibility() == View.VISIBLE && px >= view.getLeft() && px < view.getRight()
				&& py >= view.getTop() && py < view.getBottom();
	}

	/**
	 * Rubs the cover at the point of the rub view, in pixels, after the finger has moved on the
	 * area for the milliseconds given; true when that rubbed the area clear.
	 */
	boolean rub(float px, float py, long millis) {
		// start runs first, so an image or size that changed since the last rub becomes a cover
		// before any pixels are cleared.
		start();
		if (cover != null) {
			// Converts the point into the view's own pixels. The brush is scaled by the width
			// ratio only, e.g. 12 units at ratio 2 clear a 24-pixel radius.
			clearCircle(px - view.getLeft(), py - view.getTop(), BRUSH * owner.getParentWidthRatio());
		}
		float before = elapsed;
		elapsed += millis;
		// True only on the call that crosses duration. Example: with duration 500 and elapsed 480,
		// a 30 ms move gives 510 and returns true; the next call starts at 510 and returns false.
		// Nothing here resets elapsed, and a duration of 0 or less never returns true.
		if (before < duration && elapsed >= duration) {
			if (cover != null) {
				// Colour 0 is fully transparent, so the rest of the cover goes at once.
				cover.eraseColor(0);
			}
			view.invalidate();
			return true;
		}
		view.invalidate();
		return false;
	}

	/** Puts the area's centre on the point of the rub view, in pixels, and shows it there. */
	void moveTo(float px, float py) {
		// Centres the area on the point. Example: px 100, width ratio 2 and width 20 give x = 100
		// / 2 - 10 = 40.
		x = px / owner.getParentWidthRatio() - width / 2;
		y = py / owner.getParentHeightRatio() - height / 2;
		update();
	}

	private void clearCircle(float cx, float cy, float radius) {
		int w = cover.getWidth();
		int h = cover.getHeight();
		// The circle's bounding box, clamped to the bitmap. A point wholly outside gives an empty
		// box, and the method returns without touching pixels.
		int left = Math.max(0, (int) Math.floor(cx - radius));
		int right = Math.min(w - 1, (int) Math.ceil(cx + radius));
		int top = Math.max(0, (int) Math.floor(cy - radius));
		int bottom = Math.min(h - 1, (int) Math.ceil(cy + radius));
		if (left > right || top > bottom) {
			return;
		}
		int rowWidth = right - left + 1;
		int[] row = new int[rowWidth];
		float r2 = radius * radius;
		for (int j = top; j <= bottom; j++) {
			// Each row is read, cleared and written back as one strip of rowWidth pixels.
			cover.getPixels(row, 0, rowWidth, left, j, rowWidth, 1);
			// Distances are measured from pixel centres, hence the 0.5.
			float dy = j + 0.5f - cy;
			for (int i = 0; i < rowWidth; i++) {
				float dx = left + i + 0.5f - cx;
				if (dx * dx + dy * dy <= r2) {
					row[i] = 0;
				}
			}
			cover.setPixels(row, 0, rowWidth, left, j, rowWidth, 1);
		}
	}

	private int pixelWidth() {
		// Rounded to whole pixels, e.g. width 33 at ratio 1.5 gives 49.5, which becomes 50.
		return Math.round(width * owner.getParentWidthRatio());
	}

	private int pixelHeight() {
		return Math.round(height * owner.getParentHeightRatio());
	}
}
