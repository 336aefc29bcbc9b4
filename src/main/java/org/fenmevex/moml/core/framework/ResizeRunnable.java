/*
 * A Runnable holding one video. Each time it runs it passes that video to the static
 * MOMLUIVideo.adjustVideoLayoutFor, so the same instance can be posted again for another check.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;

/**
 * Posted while a video starts: checks again whether playback is far enough along for the video
 * surface to take the control's full size.
 */
public final class ResizeRunnable implements Runnable {
	private final MOMLUIVideo video;

	public ResizeRunnable(MOMLUIVideo video) {
		this.video = video;
	}

	@Override
	public void run() {
		MOMLUIVideo.adjustVideoLayoutFor(video);
	}
}
