/*
 * Handles a web view download. It first offers the URL to an external app. Otherwise it picks the
 * name, folder and a free path on the calling thread, downloads on a new thread, and posts the
 * opening of the file back to the view's thread.
 */
package org.fenmevex.moml.core.framework;

import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import java.io.File;

import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;

/**
 * Downloads a web view's link that is not a page. Streams and videos go to an app that plays
 * them; other files are saved in the Downloads folder under a name not yet taken, with their
 * progress in the loading indicator, and then opened.
 */
public final class MOMLDownloadListener implements DownloadListener {

	private final MOMLUIWebView webView;

	public MOMLDownloadListener(MOMLUIWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onDownloadStart(final String url, String userAgent, String contentDisposition,
			final String mimetype, long contentLength) {
		// True means another app took the URL, so nothing is saved.
		if (MOMLUIWebView.launchExternalIntentFor(webView, url, mimetype)) {
			return;
		}

		final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Creates the Downloads folder when it is missing; an existing folder is left as it is.
		dir.mkdirs();
		// The free path is fixed before the download starts, so the download never writes over an
		// existing file.
		final String path = MOMLUIWebView.findUnusedFilePath(new File(dir, fileName).getAbsolutePath());

		new Thread() {
			@Override
			public void run() {
				// The download blocks, so it runs off the UI thread. A failed download ends here
				// and nothing is opened.
				if (!MOMLUIWebView.downloadFileFor(webView, url, path)) {
					return;
				}
				// Opening the file involves the UI, so it is posted to the view's thread.
				webView.post(new Runnable() {
					@Override
					public void run() {
						MOMLUIWebView.openDownloadedFileFor(webView, fileName, path, mimetype);
					}
				});
			}
		}.start();
	}
}
