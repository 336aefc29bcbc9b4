/*
 * One-shot countdown. The runnable sets remaining from BaseControl.popupEffectTargets and starts
 * the hide effects. Each applyVisibility call counts one down, and at zero the container's popup
 * targets are reset.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

/**
 * Closes a container after the hide effects of its popup targets. The runnable from
 * getRunnable() starts every target's hide effect with this object as the shared handler; each
 * finished effect counts down, and the last one closes the container.
 */
public final class PopupCloseRunnable implements EffectHandler
{
	private MOMLUIContainer container;
	private int remaining;
	/**
	 * Makes close reset the targets only once, even when more completions arrive than were
	 * counted.
	 */
	private boolean closed;

	public PopupCloseRunnable(MOMLUIContainer container)
	{
		this.container = container;
	}

	public final Runnable getRunnable()
	{
		return new Runnable() {
			@Override
			public void run() {
				// Counted before the effects start: applyPopupEffectsOf empties the target list
				// once every effect is started, and effects without a value finish at once.
				remaining = BaseControl.popupEffectTargets.size();
				if (remaining == 0) {
					close();
				} else {
					MOMLUIContainer.applyPopupEffectsOf(container, false, PopupCloseRunnable.this);
				}
			}
		};
	}

	private void close()
	{
		if (!closed) {
			closed = true;
			MOMLUIContainer.resetPopupTargetsOf(container);
		}
	}

	@Override
	public final void applyVisibility()
	{
		remaining--;
		if (remaining <= 0) {
			close();
		}
	}

	/**
	 * The start of a hide effect needs no action here; only completions are counted.
	 */
	@Override
	public final void hide()
	{
	}
}
