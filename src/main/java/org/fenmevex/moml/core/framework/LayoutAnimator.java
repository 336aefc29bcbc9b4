package org.fenmevex.moml.core.framework;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import org.fenmevex.moml.framework.pub.core.MOMLInterpolationAnimation;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * Animates one view from its old layout to the layout it already has: it starts moved by the
 * margin delta and scaled by the size ratio (both from MOMLInterpolationAnimation, old against
 * new) and ends at no offset and scale 1. The scale is taken about the view's top-left corner.
 */
public final class LayoutAnimator {
	private MOMLUIFrameLayout view;
	private float deltaX, deltaY;
	private float scaleX = 1f, scaleY = 1f;
	private boolean hasMargin, hasScale;

	public void setView(MOMLUIFrameLayout view) {
		this.view = view;
	}

	public void setMarginDelta(float deltaX, float deltaY) {
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		hasMargin = true;
	}

	public void setScale(float scaleX, float scaleY) {
		// A size that did not change on one axis gives no factor; a lost size (0 or NaN from a
		// zero new size) starts from the final size.
		this.scaleX = usable(scaleX);
		this.scaleY = usable(scaleY);
		hasScale = true;
	}

	private static float usable(float scale) {
		return (scale == 0 || Float.isNaN(scale) || Float.isInfinite(scale)) ? 1f : scale;
	}

	/**
	 * Starts the animation on the view; the listener, when given, hears its start and end.
	 */
	public void start(Animation.AnimationListener listener) {
		if (view == null) {
			return;
		}

		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new DecelerateInterpolator());

		// A set applies its animations to a point in the order they were added, so the scale is
		// added first and the translation after it: a point p goes to scale * p + delta.
		if (hasScale) {
			set.addAnimation(new ScaleAnimation(scaleX, 1f, scaleY, 1f, 0f, 0f));
		}
		if (hasMargin) {
			set.addAnimation(new TranslateAnimation(deltaX, 0, deltaY, 0));
		}
		set.setDuration(MOMLInterpolationAnimation.ANIDURATION);

		if (listener != null) {
			set.setAnimationListener(listener);
		}

		view.startAnimation(set);
	}
}
