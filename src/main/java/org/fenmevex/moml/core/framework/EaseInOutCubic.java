/*
 * Cubic ease in-out that doubles t and halves each half's cube; t=0.25 gives 0.0625 and t=0.5
 * gives 0.5.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInOutCubic implements Interpolator {

	public final float getInterpolation(float input) {
		input *= 2;
		if (input < 1)
			return 0.5f * input * input * input;

		input -= 2;
		return 0.5f * (input * input * input + 2);
	}

}
