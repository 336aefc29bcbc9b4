/*
 * Click handler bound to one video control. The choice is made from the player's state on every
 * click, so nothing is kept between clicks.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;

/**
 * The control button of a video: pauses a video that is playing and plays (or resumes) one that
 * is not.
 */
public final class VideoClickListener implements View.OnClickListener {
	private final MOMLUIVideo video;

	public VideoClickListener(MOMLUIVideo video) {
		this.video = video;
	}

	@Override
	public void onClick(View v) {
		// isPlaying rather than isPlay: a video still being prepared counts as playing for isPlay,
		// but cannot be paused yet, so a click then asks for play, which waits for preparation.
		if (MOMLUIVideo.getPlayer(video).isPlaying()) {
			video.pause();
		} else {
			video.play();
		}
	}
}
