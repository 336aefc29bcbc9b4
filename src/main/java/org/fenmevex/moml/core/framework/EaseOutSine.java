/*
 * Quarter sine wave that rises fast and then flattens; t=0.5 gives about 0.707.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseOutSine implements Interpolator {

	public final float getInterpolation(float input) {
		return (float) Math.sin(input * (Math.PI / 2));
	}

}
