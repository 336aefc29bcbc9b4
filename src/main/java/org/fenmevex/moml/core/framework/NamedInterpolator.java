/*
 * Hands each input, with the name given at construction, to MOMLMisc.interpolate, so the curve is
 * chosen by name.
 */
package org.fenmevex.moml.core.framework;

import android.view.animation.Interpolator;

import org.fenmevex.moml.framework.util.MOMLMisc;

final class NamedInterpolator implements Interpolator {
	private String name;
	
	public NamedInterpolator(String name) {
		this.name = name;
	}
	
	public final float getInterpolation(float input) {
		return MOMLMisc.interpolate(input, name);
	}
}
