/*
 * Quartic ease in-out that doubles t, uses 0.5*x^4 for the lower half and mirrors it above; t=0.25
 * gives 0.03125.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInOutQuart implements Interpolator {

	public final float getInterpolation(float input) {
		input *= 2.0f;
		if (input < 1.0f)
			return 0.5f * input * input * input * input;
		input -= 2.0f;
		return -0.5f * (input * input * input * input - 2);
	}

}
