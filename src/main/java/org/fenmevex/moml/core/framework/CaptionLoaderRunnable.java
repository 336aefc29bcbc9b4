/*
 * Passes its video control to MOMLUIVideo.loadCaptionsFor on whichever thread runs it; the control
 * is fixed at construction.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;

/** Reads the caption file of a video control on a thread of its own. */
public final class CaptionLoaderRunnable implements Runnable {
	private final MOMLUIVideo video;

	public CaptionLoaderRunnable(MOMLUIVideo video) {
		this.video = video;
	}

	@Override
	public void run() {
		MOMLUIVideo.loadCaptionsFor(video);
	}
}
