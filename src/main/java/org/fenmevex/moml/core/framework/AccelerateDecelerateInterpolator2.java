/*
 * Animation easing curve that maps progress 0 to 0 and 1 to 1 and is symmetric about the midpoint;
 * 0.25 gives about 0.15.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class AccelerateDecelerateInterpolator2 implements Interpolator {
	public final float getInterpolation(float input) {
		// Half a cosine wave: slow at both ends, 0.5 at the midpoint.
		return (float) (Math.cos((input + 1.0) * Math.PI) / 2.0 + 0.5);
	}
}
