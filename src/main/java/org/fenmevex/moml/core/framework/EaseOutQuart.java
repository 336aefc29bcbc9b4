/*
 * Quartic ease-out 1 - (t-1)^4 that starts fast; t=0.5 gives 0.9375.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseOutQuart implements Interpolator {

	public final float getInterpolation(float input) {
		input -= 1.0;
		return -(input * input * input * input - 1);
	}

}
