/*
 * Cubic ease-in over the first half and mirrored ease-out over the second: 0.25 gives 0.0625, 0.5
 * gives 0.5 and 0.75 gives 0.9375.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class EaseInOutCubicInterpolator implements Interpolator {
    public final float getInterpolation(float input) {
        input *= 2;
        if (input < 1) {
            return 0.5f * input * input * input;
        } else {
            input -= 2;
            return 0.5f * (input * input * input + 2);
        }
    }
}
