/*
 * Quintic ease-in t to the fifth power; t=0.5 gives 0.03125.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInQuint implements Interpolator {

	public final float getInterpolation(float input) {
		return (float) (input * input * input * input * input);
	}

}
