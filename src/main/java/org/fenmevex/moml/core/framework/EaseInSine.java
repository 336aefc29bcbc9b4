package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInSine implements Interpolator {

	public final float getInterpolation(float input) {
		// Goes from -1 at 0 to 0 at 1, not from 0 to 1.
		return (float) -Math.cos(input * (Math.PI / 2));
	}

}
