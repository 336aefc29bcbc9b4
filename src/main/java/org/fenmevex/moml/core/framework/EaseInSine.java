package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInSine implements Interpolator {

	public final float getInterpolation(float input) {
		// Quarter cosine wave from 0 to 1 that starts slowly.
		return (float) -Math.cos(input * (Math.PI / 2)) + 1.0f;
	}

}
