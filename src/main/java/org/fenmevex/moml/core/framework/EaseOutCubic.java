/*
 * A decelerating curve for view animations that maps progress t to (t-1)^3 + 1.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseOutCubic implements Interpolator {
	public final float getInterpolation(float input) {
		// Mirror of the cubic ease-in: fast at first, 0.5 gives 0.875.
		input -= 1.0f;
		// The ends match a linear interpolator: 0 gives 0 and 1 gives 1.
		return input * input * input + 1.0f;
	}
}
