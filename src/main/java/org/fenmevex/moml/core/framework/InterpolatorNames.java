/*
 * Maps case-insensitive names to Interpolator instances, which the static initializer builds once
 * and which are only read after that. Registration and lookup both lower-case with Locale.US, so
 * matching does not depend on the device language. Lookup also trims, so " EaseOutCubic " finds
 * the same curve as "easeoutcubic". A null result means the caller applies no curve.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;

import java.util.HashMap;
import java.util.Locale;

/**
 * The easing curves by the names scripts give them (the "ease" of an animation, through
 * NamedInterpolator and MOMLMisc.interpolate): each curve class's name with a lower-case first
 * letter, in any case, such as "easeInSine", "easeOutCubic", "accelerateDecelerate" or
 * "triangle". Null, "" and unknown names are "linear": no curve.
 */
public final class InterpolatorNames {
	/**
	 * Keys are lower-case names and values are the curve objects. There is one instance per name,
	 * and every caller that asks for that name gets it.
	 */
	private static final HashMap curves = new HashMap();

	static {
		put("easeInSine", new EaseInSine());
		put("easeOutSine", new EaseOutSine());
		put("easeInOutSine", new EaseInOutSine());
		put("easeInCubic", new CubicEaseInInterpolator());
		put("easeOutCubic", new EaseOutCubic());
		put("easeInOutCubic", new EaseInOutCubic());
		put("easeInCircle", new EaseInCircle());
		put("easeOutCircle", new EaseOutCircle());
		put("easeInOutCircle", new EaseInOutCircle());
		put("easeInQuart", new EaseInQuart());
		put("easeOutQuart", new EaseOutQuart());
		put("easeInOutQuart", new EaseInOutQuart());
		put("easeInQuint", new EaseInQuint());
		put("easeOutQuint", new EaseOutQuint());
		put("easeInOutQuint", new EaseInOutQuint());
		put("easeInExpo", new EaseInExpo());
		put("easeOutExpo", new EaseOutExpo());
		put("easeInOutExpo", new EaseInOutExpo());
		put("accelerate", new AccelerateInterpolator2());
		put("decelerate", new DecelerateInterpolator2());
		put("accelerateDecelerate", new AccelerateDecelerateInterpolator2());
		put("anticipate", new AnticipateInterpolator2());
		put("triangle", new TriangleInterpolator());
		put("bounce", new BounceInterpolator());
	}

	private InterpolatorNames() {
	}

	private static void put(String name, Interpolator curve) {
		// Lower-casing on insert is the other half of the case-insensitive match done in find.
		curves.put(name.toLowerCase(Locale.US), curve);
	}

	/** The curve of the name, or null for "linear" and names of no curve. */
	public static Interpolator find(String name) {
		// Null is tested before trim, which would throw on it. "" and unknown names miss the map
		// and return null.
		if (name == null)
			return null;
		return (Interpolator) curves.get(name.trim().toLowerCase(Locale.US));
	}
}
