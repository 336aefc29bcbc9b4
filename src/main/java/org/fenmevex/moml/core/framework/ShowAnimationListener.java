/*
 * Animation listener that makes its bound button visible at the start and at the end of the
 * animation.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

/**
 * Shows a button when its fade-in starts.
 */
public final class ShowAnimationListener implements Animation.AnimationListener {

	private Button button;

	public Animation.AnimationListener bind(Button button) {
		// Bind before the animation starts, since the callbacks use the button; returning this
		// lets the call be handed straight to the animation.
		this.button = button;
		return this;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		button.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		button.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
