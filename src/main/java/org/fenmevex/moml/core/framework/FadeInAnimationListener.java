/*
 * Acts only when the fade-in ends; start and repeat are ignored.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Animation;

import org.fenmevex.moml.framework.pub.ui.MOMLUIBaseGallery;
import org.fenmevex.moml.framework.pub.ui.MOMLUIGallery;

/**
 * Ends the fade of a gallery to its new image: the preview that held the old view lets go of its
 * image, and the image follows drags again.
 */
public final class FadeInAnimationListener implements Animation.AnimationListener {
	private MOMLUIGallery gallery;

	public FadeInAnimationListener(MOMLUIGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Clearing the preview's background drops the old image it held during the fade, and
		// flicking is turned back on only after that, at the end of the fade.
		MOMLUIGallery.getPreviewView(gallery).setBackgroundDrawable(null);
		MOMLUIBaseGallery.enableFlickingMoveOf(MOMLUIGallery.getBaseGallery(gallery));
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
