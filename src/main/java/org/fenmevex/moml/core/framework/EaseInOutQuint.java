/*
 * Quintic ease in-out that doubles t, halves x^5 below 1 and mirrors it above; t=0.75 gives
 * 0.984375.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInOutQuint implements Interpolator {

	public final float getInterpolation(float input) {
		input *= 2.0f;
		if (input < 1.0f)
			return 0.5f * input * input * input * input * input;

		input -= 2;
		return 0.5f * (input * input * input * input * input + 2);
	}

}
