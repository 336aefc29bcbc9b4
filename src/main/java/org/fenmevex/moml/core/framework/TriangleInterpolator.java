/*
 * Rises linearly to 1 at t=0.5 and then falls back to 0; t=0.75 gives 0.5.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class TriangleInterpolator implements Interpolator {

	public final float getInterpolation(float input) {
		return input < .5f ? input * 2.0f : (1.0f - input) * 2;
	}

}
