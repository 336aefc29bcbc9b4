/*
 * An ease-out interpolator, 1 - (1 - t)^2, whose speed falls linearly from 2 to 0.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class DecelerateInterpolator2 implements Interpolator {
	public final float getInterpolation(float input) {
		// Starts fast and comes to rest at 1: 0.5 gives 0.75.
		return 1.0f - (1.0f - input) * (1.0f - input);
	}
}
