/*
 * Polls on its own thread and hands changes to the main thread: run samples the player's state and
 * position, and show posts new text through a handler on the main looper. The shown field is
 * touched only by the polling loop and keeps the web view from reloading while the due caption
 * stays the same.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The caption thread of a video control. While the video plays it reads the play position every
 * INTERVAL milliseconds and shows the caption due at that position in the control's caption web
 * view. It keeps running through pauses and stops, so a later play reuses it, and ends when the
 * control drops it (its captionThread is another thread or null), when the control is removed
 * (the caption view is no longer its child) or when the player is released.
 */
public final class CaptionTimingRunnable implements Runnable {
	/** Milliseconds between two reads of the play position. */
	private static final long INTERVAL = 100;

	private final MOMLUIVideo video;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** The caption last handed to the web view; null when the next caption must be shown anyway. */
	private String shown;

	public CaptionTimingRunnable(MOMLUIVideo video) {
		this.video = video;
	}

	@Override
	public void run() {
		try {
			// Both exit checks are made before every sample, so replacing captionThread or
			// detaching the caption view ends the loop within one INTERVAL.
			while (video.captionThread == Thread.currentThread() && MOMLUIVideo.getWebView(video).getParent() != null) {
				StatefulMediaPlayer player = MOMLUIVideo.getPlayer(video);
				if (player.getState() == PlayerState.STARTED) {
					// caption="false" keeps the caption view empty.
					String text = MOMLMisc.isTrue(video.getAttrValue("caption"))
							? MOMLUIVideo.getCaptionText(video, player.getCurrentPosition()) : "";
					// While playback is off, shown is reset to null, which differs from any text,
					// even "", so the first sample after playback resumes posts again.
					if (!text.equals(shown)) {
						shown = text;
						show(text);
					}
				} else {
					// stop clears the caption view, so whatever is due when playback goes on is
					// shown again.
					shown = null;
				}
				Thread.sleep(INTERVAL);
			}
		} catch (InterruptedException e) {
		} catch (IllegalStateException e) {
			// The player was released with the control.
		}
	}

	/** Loads the caption into the web view on the main thread. */
	private void show(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The state is read again here because the post runs later, on the main thread,
				// after the sample was taken.
				PlayerState state = MOMLUIVideo.getPlayer(video).getState();
				// A stop between reading and showing has already cleared the view; it stays clear.
				if (state != PlayerState.STARTED && state != PlayerState.PAUSED) {
					return;
				}
				WebView webView = MOMLUIVideo.getWebView(video);
				// Caption text is HTML and goes into the body as it is; an empty text loads only a
				// non-breaking space, which blanks the view.
				String html = MOMLMisc.isNotEmpty(text)
						? "<html><body style=\"margin:0;text-align:center;color:#ffffff;\">" + text + "</body></html>"
						: "&nbsp;";
				webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			}
		});
	}
}
