/*
 * Circular ease-out sqrt(1 - (t-1)^2), steep at 0 and flat at 1; t=0.4 gives 0.8.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseOutCircle implements Interpolator {

	public final float getInterpolation(float input) {
		input -= 1;
		return (float) Math.sqrt(1 - input * input);
	}

}
