package org.fenmevex.moml.core.framework;

import android.view.MotionEvent;
import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUIGallery;

/**
 * Hands the touches on a gallery's image to its drag handling. A drag that turns pages is
 * consumed; a tap goes on to the click listener. While the thumbnail strip slides in or out the
 * image does not follow the finger.
 */
public final class GalleryTouchListener implements View.OnTouchListener {
	private MOMLUIGallery gallery;

	public GalleryTouchListener(MOMLUIGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!MOMLUIGallery.isScrollEnabled(gallery)) {
			return false;
		}
		return MOMLUIGallery.getBaseGallery(gallery).touchEvent(event);
	}
}
