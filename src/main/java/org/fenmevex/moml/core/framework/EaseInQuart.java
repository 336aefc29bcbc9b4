/*
 * Quartic ease-in t^4 that starts slowly; t=0.5 gives 0.0625.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInQuart implements Interpolator {

	public final float getInterpolation(float input) {
		return (float) (input * input * input * input);
	}

}
