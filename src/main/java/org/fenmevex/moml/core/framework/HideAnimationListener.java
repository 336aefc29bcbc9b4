package org.fenmevex.moml.core.framework;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

/**
 * Leaves a button gone once its fade-out has ended.
 */
public final class HideAnimationListener implements Animation.AnimationListener {

	private Button button;

	public Animation.AnimationListener bind(Button button) {
		this.button = button;
		return this;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		button.setVisibility(View.GONE);
		button.clearAnimation();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
