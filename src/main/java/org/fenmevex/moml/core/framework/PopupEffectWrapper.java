/*
 * Builds one EffectHandler per target around an optional shared handler. The per-target hide
 * callback makes a hiding target invisible at the start of its effect. The completion callback
 * sets the target's final visibility. Each forwards to the shared handler when one was given.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

/**
 * Wraps the handler shared by a batch of popup effects into one handler per target. The target
 * is taken off screen when its hide effect starts and put back when its show effect ends; the
 * shared handler then hears of the end, once per target.
 */
public final class PopupEffectWrapper
{
	private EffectHandler handler;

	public PopupEffectWrapper(EffectHandler handler)
	{
		this.handler = handler;
	}

	public final EffectHandler wrap(final BaseControl target, final boolean isShow)
	{
		return new EffectHandler() {
			@Override
			public void hide() {
				if (!isShow) {
					target.setVisibility(View.INVISIBLE);
				}
				if (handler != null) {
					handler.hide();
				}
			}

			@Override
			public void applyVisibility() {
				// A hide effect also ends with the target invisible, so the target is off screen
				// afterwards even if hide() was never called.
				target.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
				if (handler != null) {
					handler.onComplete();
				}
			}
		};
	}
}
