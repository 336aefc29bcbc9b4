/*
 * Lazily created holder that hands out one shared Interpolator, which LineChartView uses to
 * reshape its animation progress through getInstance().getInterpolator().
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;

public final class InterpolatorManager {

	private Interpolator interpolator;
	/**
	 * Created on the first getInstance call and kept for the life of the class, so every caller
	 * gets the same object.
	 */
	private static InterpolatorManager instance;

	private InterpolatorManager() {
		Interpolator easeOutSine = new EaseOutSine();
		Interpolator easeInSine = new EaseInSine();
		Interpolator easeInOutSine = new EaseInOutSine();
		Interpolator easeInCubic = new CubicEaseInInterpolator();
		Interpolator easeOutCubic = new EaseOutCubic();
		// The field is set only here and has no setter, so getInterpolator returns this same
		// object for every call.
		interpolator = new AccelerateDecelerateInterpolator2();
		Interpolator accelerateInterpolator = new AccelerateInterpolator2();
		Interpolator decelerateInterpolator = new DecelerateInterpolator2();
		Interpolator anticipate = new AnticipateInterpolator2();
		Interpolator easeInOutCubic = new EaseInOutCubic();
		Interpolator easeOutCircle = new EaseOutCircle();
		Interpolator easeInCircle = new EaseInCircle();
		Interpolator easeInOutCircle = new EaseInOutCircle();
		Interpolator easeOutQuart = new EaseOutQuart();
		Interpolator easeInQuart = new EaseInQuart();
		Interpolator easeInOutQuart = new EaseInOutQuart();
		Interpolator easeOutQuint = new EaseOutQuint();
		Interpolator easeInQuint = new EaseInQuint();
		Interpolator easeInOutQuint = new EaseInOutQuint();
		Interpolator easeOutExpo = new EaseOutExpo();
		Interpolator easeInExpo = new EaseInExpo();
		Interpolator easeInOutExpo = new EaseInOutExpo();
		Interpolator triangle = new TriangleInterpolator();
		Interpolator bounce = new BounceInterpolator();
	}

	/**
	 * Builds the instance on the first call and returns the stored one after that.
	 */
	public static InterpolatorManager getInstance() {
		if (null == instance)
			instance = new InterpolatorManager();
		return instance;
	}

	public final Interpolator getInterpolator() {
		return interpolator;
	}

}
