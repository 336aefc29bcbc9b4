/*
 * Eases in as the cube of the input: 0.5 gives 0.125.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

final class CubicEaseInInterpolator implements Interpolator {
    public final float getInterpolation(float input) {
        return input * input * input;
    }
}
