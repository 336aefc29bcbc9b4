package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameAnimation;

/**
 * The end of a frame's time in a frame animation: the next advance may be posted again, and
 * the animation steps to its next frame unless it has been hidden meanwhile (it goes on once
 * shown) or stopped (nextFrame then does nothing).
 */
public final class FrameAdvanceTask implements Runnable {
	private MOMLUIFrameAnimation animation;

	public FrameAdvanceTask(MOMLUIFrameAnimation animation) {
		this.animation = animation;
	}

	@Override
	public void run() {
		// The pending flag is cleared before nextFrame runs, so an advance that nextFrame posts is
		// not blocked by this finished one.
		MOMLUIFrameAnimation.clearFramePending(animation);
		if (!MOMLUIFrameAnimation.isHidden(animation)) {
			animation.nextFrame();
		}
	}
}
