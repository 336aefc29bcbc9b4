/*
 * Circular ease-in curve that returns 1 minus sqrt(1 - t*t), so t=0.6 gives 0.2.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInCircle implements Interpolator {

	public final float getInterpolation(float input) {
		return -((float)Math.sqrt(1.0f - input * input) - 1.0f);
	}

}
