/*
 * Exponential ease in-out on doubled t; t=0 gives about 0.0005, t=0.5 gives 0.5 and t=1 gives
 * about 0.9995.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInOutExpo implements Interpolator {

	public final float getInterpolation(float input) {
		input *= 2.0;
		if (input < 1.0)
			return (float) (0.5 * Math.pow(2, 10 * (input - 1.0)));

		return (float) (0.5 * (-Math.pow(2, -10 * --input) + 2.0));
	}

}
