/*
 * Tells the two strip slides apart by identity: the gallery's stored next animation is the slide
 * out, and anything else is the slide back in. Scrolling is always turned back on at the end, even
 * when the gallery has no thumbnail strip.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

import org.fenmevex.moml.framework.pub.ui.MOMLUIBaseGallery;
import org.fenmevex.moml.framework.pub.ui.MOMLUIGallery;

/**
 * Ends a slide of a gallery's thumbnail strip (GalleryClickListener): after sliding out the
 * strip is hidden, after sliding in it stays; then drags and taps work again, and a strip that
 * came back scrolls to the image shown.
 */
public final class GalleryAnimationListener implements Animation.AnimationListener {
	private MOMLUIGallery gallery;

	public GalleryAnimationListener(MOMLUIGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		HorizontalScrollView strip = MOMLUIGallery.getThumbnailScroll(gallery);
		if (strip != null) {
			// clearAnimation detaches the finished slide so it no longer affects how the strip is
			// drawn.
			strip.clearAnimation();
			if (animation == MOMLUIGallery.getNextAnimation(gallery)) {
				strip.setVisibility(View.GONE);
			} else {
				MOMLUIBaseGallery.scrollToPositionOf(MOMLUIGallery.getBaseGallery(gallery),
						MOMLUIGallery.getCurrentIndex(gallery));
			}
		}
		MOMLUIGallery.setScrollEnabled(gallery, true);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
