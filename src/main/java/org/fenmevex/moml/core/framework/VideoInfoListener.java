/*
 * MediaPlayer info listener that only logs, under the MOMLUIVideo tag.
 */
package org.fenmevex.moml.core.framework;

import android.media.MediaPlayer;

/**
 * Logs the information a video's player reports (buffering, rendering start, lagging, a stream
 * that cannot be seeked, ...). Nothing in the control depends on it.
 */
public final class VideoInfoListener implements MediaPlayer.OnInfoListener {

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Logged as the two raw codes; what 3 with extra 0 gives "video info 3 (0)".
		Log2.info("MOMLUIVideo", "video info " + what + " (" + extra + ")");
		// The information is only logged, so it is reported as not handled.
		return false;
	}
}
