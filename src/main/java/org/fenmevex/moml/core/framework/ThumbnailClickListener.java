/*
 * Handles gallery thumbnail clicks through MOMLUIGallery's static helpers, always in the order set
 * index, preload, move.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUIGallery;

/**
 * A tap on a thumbnail of a gallery's strip: the gallery moves to that image (the thumbnail's tag
 * is its index), with the images around it asked for at the gallery's size.
 */
public final class ThumbnailClickListener implements View.OnClickListener {
	private MOMLUIGallery gallery;

	public ThumbnailClickListener(MOMLUIGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onClick(View v) {
		// The tag must be an Integer. A view without a tag makes the unboxing throw.
		int index = ((Integer) v.getTag()).intValue();
		// Taps are ignored while the gallery cannot scroll. A tap on the image already shown does
		// nothing, so no preload or move runs for it.
		if (!MOMLUIGallery.isScrollEnabled(gallery) || index == MOMLUIGallery.getCurrentIndex(gallery)) {
			return;
		}
		MOMLUIGallery.setCurrentIndex(gallery, index);
		MOMLUIGallery.preloadImages(gallery, index, gallery.getWidth(), gallery.getHeight());
		MOMLUIGallery.moveToPosition(gallery, MOMLUIGallery.getBaseGallery(gallery), index);
	}
}
