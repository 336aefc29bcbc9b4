/*
 * Bridges the animation object and the UI manager's layout callback: it keeps the animation and,
 * when run, asks it for its current animator.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.object.MOMLAnimation;

/**
 * Added to the UI manager by the animation object when it gets its first effect; runs once,
 * after the next layout pass, and starts the effects gathered until then. The animation object
 * then begins a new animator for later effects.
 */
public final class AnimationListener implements Runnable {
	private final MOMLAnimation animation;

	public AnimationListener(MOMLAnimation animation) {
		this.animation = animation;
	}

	@Override
	public void run() {
		// Null when there is nothing to start, and then only the reset runs.
		EffectAnimator animator = MOMLAnimation.getAnimator(animation);
		try {
			if (animator != null) {
				animator.start(animation.getMomlContext());
			}
		} finally {
			// In finally, so the next effect gets a new animator even when start throws.
			MOMLAnimation.resetAnimator(animation);
		}
	}
}
