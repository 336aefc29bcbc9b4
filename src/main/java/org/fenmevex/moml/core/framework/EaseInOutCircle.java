/*
 * Doubles t, eases in along a circle below 1 and out along a circle above it; t=0.25 gives about
 * 0.067.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInOutCircle implements Interpolator {

	public final float getInterpolation(float input) {
		input *= 2.0f;
		if (input < 1.0f)
			return -0.5f * ((float) Math.sqrt(1.0f - input * input) - 1.0f);
		input -= 2.0f;
		return 0.5f * ((float) Math.sqrt(1.0f - input * input) + 1.0f);
	}

}
