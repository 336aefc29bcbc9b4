/*
 * Handles taps on a gallery's image and toggles the thumbnail strip with a slide and fade. Both
 * slides are built on first use and stored on the gallery, the slide out as its next animation and
 * the slide in as its prev animation. GalleryAnimationListener compares against these to decide
 * what to do when a slide ends. Disabling scrolling during a slide also makes every tap in that
 * time do nothing, not even onClick.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

import org.fenmevex.moml.framework.pub.ui.MOMLUIGallery;

/**
 * A tap on a gallery's image: fires the gallery's onClick, and in the "thumbnail" preview style
 * slides the thumbnail strip out of the view, or back in when it was out. The strip ends up hidden
 * or shown when its slide ends (GalleryAnimationListener); until then drags and taps are ignored.
 */
public final class GalleryClickListener implements View.OnClickListener {
	/** Length of the strip's slide, in milliseconds. */
	private static final int DURATION = 300;

	private MOMLUIGallery gallery;

	public GalleryClickListener(MOMLUIGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onClick(View v) {
		if (!MOMLUIGallery.isScrollEnabled(gallery)) {
			return;
		}
		gallery.onClick(v);

		HorizontalScrollView strip = MOMLUIGallery.getThumbnailScroll(gallery);
		if (!"thumbnail".equals(MOMLUIGallery.getPreviewStyle(gallery)) || strip == null) {
			return;
		}

		AnimationSet slide;
		if (strip.getVisibility() == View.VISIBLE) {
			// out: down below the gallery's bottom edge
			slide = MOMLUIGallery.getNextAnimation(gallery);
			if (slide == null) {
				// fromY 0 and toY 1.0 relative to the strip move it from its place to one full
				// strip height down, while it fades from opaque to clear.
				slide = build(0.0f, 1.0f, 1.0f, 0.0f);
				MOMLUIGallery.setNextAnimation(gallery, slide);
			}
		} else {
			// in: up from below the bottom edge
			slide = MOMLUIGallery.getPrevAnimation(gallery);
			if (slide == null) {
				// The reverse: from one strip height down back to 0, fading in from clear to
				// opaque.
				slide = build(1.0f, 0.0f, 0.0f, 1.0f);
				MOMLUIGallery.setPrevAnimation(gallery, slide);
			}
			// The strip has to be visible before its slide in starts, or nothing would be drawn
			// during it.
			strip.setVisibility(View.VISIBLE);
		}
		MOMLUIGallery.setScrollEnabled(gallery, false);
		strip.startAnimation(slide);
	}

	/** A slide of the strip by its own height with a fade, told to the gallery's listener. */
	private AnimationSet build(float fromY, float toY, float fromAlpha, float toAlpha) {
		// true makes both parts share the set's interpolator, and the set's duration applies to
		// both parts.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, fromY,
				TranslateAnimation.RELATIVE_TO_SELF, toY));
		set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
		set.setDuration(DURATION);
		set.setAnimationListener(MOMLUIGallery.getAnimationListener(gallery));
		return set;
	}
}
