package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.fenmevex.moml.framework.pub.ui.MOMLUIBaseGallery;
import org.fenmevex.moml.framework.pub.ui.MOMLUIGallery;

/**
 * Turns the page of a gallery once a drag has ended. The message code is the way the image was
 * let go: 0 (to the next) and 1 (to the previous) for a long or quick flick, 3 and 2 for a slow
 * drag of more than 30 pixels. The image slides on by the flick distance every step (a flick's
 * distance grows with its speed, a slow drag's is 50 pixels) until the new image fills the
 * view; then the gallery moves to it. At the first or last image it slides back at once.
 */
public final class GalleryHandler extends Handler {
	/** Time between two slide steps, in milliseconds. */
	private static final int STEP = 10;

	private MOMLUIBaseGallery gallery;
	/** A slide is under way: the message is one of its steps, not a new release. */
	private boolean sliding;

	public GalleryHandler(MOMLUIBaseGallery gallery) {
		super(Looper.getMainLooper());
		this.gallery = gallery;
	}

	@Override
	public void handleMessage(Message msg) {
		int what = msg.what;
		boolean next = what == 0 || what == 3;
		int index = MOMLUIBaseGallery.getIndexOf(gallery);
		Drawable[] images = MOMLUIBaseGallery.getDrawImgOf(gallery);
		int target = next ? index + 1 : index - 1;

		if (!sliding) {
			sliding = true;
			// A slow drag has no speed to weigh its distance with.
			if (what == 2 || what == 3) {
				MOMLUIBaseGallery.resetFlickDistanceOf(gallery);
			}
		}

		if (images == null || target < 0 || target >= images.length) {
			// Nothing on that side: back to the current image.
			sliding = false;
			MOMLUIBaseGallery.setOffsetXOf(gallery, 0);
			gallery.invalidate();
			MOMLUIBaseGallery.enableFlickingMoveOf(gallery);
			return;
		}

		int step = Math.max(1, MOMLUIBaseGallery.getFlickDistanceOf(gallery));
		int offset = MOMLUIBaseGallery.getOffsetXOf(gallery) + (next ? -step : step);
		if (Math.abs(offset) < gallery.getWidth()) {
			MOMLUIBaseGallery.setOffsetXOf(gallery, offset);
			gallery.invalidate();
			sendEmptyMessageDelayed(what, STEP);
			return;
		}

		// The new image fills the view: the preview holds it while the gallery fades over to it
		// (FadeInAnimationListener lets the next drag start).
		sliding = false;
		MOMLUIGallery owner = MOMLUIBaseGallery.getGalleryOf(gallery);
		MOMLUIGallery.getPreviewView(owner).setBackgroundDrawable(images[target]);
		if (next) {
			owner.nextPhoto();
		} else {
			owner.prevPhoto();
		}
	}
}
