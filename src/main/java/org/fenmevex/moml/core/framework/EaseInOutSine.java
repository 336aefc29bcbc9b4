/*
 * Half cosine wave from 0 to 1 that is slow at both ends; t=0.5 gives 0.5.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInOutSine implements Interpolator {

	public final float getInterpolation(float input) {
		return (float) (-0.5f * (Math.cos(Math.PI * input) - 1.0));
	}

}
