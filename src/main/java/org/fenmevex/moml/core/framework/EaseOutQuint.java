/*
 * Quintic ease-out (t-1)^5 + 1 that starts fast; t=0.5 gives 0.96875.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseOutQuint implements Interpolator {

	public final float getInterpolation(float input) {
		input -= 1;
		return (float) (input * input * input * input * input + 1);
	}

}
