/*
 * Exponential ease-in 2^(10(t-1)), where t=1 gives 1 and t=0 gives about 0.001 rather than 0.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInExpo implements Interpolator {

	public final float getInterpolation(float input) {
		return  (float) Math.pow(2, 10.0f * (input - 1.0f));
	}

}
