/*
 * An easing curve, input² × (3·input − 2), that starts at 0 and ends at 1, with a short dip below
 * 0 first.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class AnticipateInterpolator2 implements Interpolator {
	/** How far it pulls back before it moves forward. */
	private static final float TENSION = 2.0f;

	public final float getInterpolation(float input) {
		// Dips below 0 first (to about -0.13), then rises to 1; 0.5 gives -0.125.
		return input * input * ((TENSION + 1.0f) * input - TENSION);
	}
}
