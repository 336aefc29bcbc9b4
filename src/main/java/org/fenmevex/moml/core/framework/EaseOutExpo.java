/*
 * Exponential ease-out 1 - 2^(-10t); t=0 gives 0 and t=1 gives about 0.999.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseOutExpo implements Interpolator {

	public final float getInterpolation(float input) {
		return (float) (-Math.pow(2, -10.0f * input) + 1.0f);
	}

}
