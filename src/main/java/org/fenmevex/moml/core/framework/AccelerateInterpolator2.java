/*
 * Animation easing curve that squares the progress, keeping 0 at 0 and 1 at 1.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class AccelerateInterpolator2 implements Interpolator {
	public final float getInterpolation(float input) {
		// Starts at rest and speeds up: 0.5 gives 0.25.
		return input * input;
	}
}
