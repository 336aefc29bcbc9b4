/*
 * Collects animation effects and later plays them as one batch on controls looked up by target id
 * through the UI manager.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * The effects the animation object was given since its last start, in order. They are started
 * together once the layout changes made with them are laid out (AnimationListener).
 */
public final class EffectAnimator {
	/**
	 * Holds the effects in the order they were added; start() plays them in that order and then
	 * empties the list.
	 */
	private final ArrayList effects = new ArrayList();

	public void addEffect(AnimationEffect effect) {
		effects.add(effect);
	}

	/**
	 * Plays each effect on its control; a control that is gone by now is skipped.
	 */
	void start(MOMLContext context) {
		ContainerResolver resolver = context.getUIManager();
		for (int i = 0; i < effects.size(); i++) {
			AnimationEffect effect = (AnimationEffect) effects.get(i);
			MOMLUIFrameLayout view = resolver.findRootLayout(effect.getTargetId());
			if (view != null) {
				effect.start(view, context.mainUIHandler);
			}
		}
		// The list is cleared even when some targets were missing, so each effect is played at
		// most once.
		effects.clear();
	}
}
