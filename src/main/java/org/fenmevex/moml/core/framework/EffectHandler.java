/*
 * Defines what an effect runner calls on the control whose visibility it changes; completion
 * commits the visibility by default.
 */
package org.fenmevex.moml.core.framework;

/**
 * Receives the end of a show or hide effect. hide() may be called while the effect starts to
 * take a hidden target off screen at once; applyVisibility() commits the final state.
 */
public interface EffectHandler {
	void applyVisibility();

	void hide();

	/**
	 * Called when the effect has ended, or at once when there is no effect to play.
	 */
	default void onComplete() {
		applyVisibility();
	}
}
