// Stand-in for the ad SDK's platform helper ImageLoader2: no ad images are fetched, and the 3D
// engine counts as not installed (version 0, no path), so 3D ads end before any view is made.
package com.rentanix.adlib.platform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

public class ImageLoader2 {
	private static final ImageLoader2 INSTANCE = new ImageLoader2();

	/** Installed 3D engine, under each of the names the callers use. */
	public static final class Engine {
		public int getVersion() {
			return 0;
		}

		public String getPath() {
			return null;
		}

		public int getEngineVersion() {
			return getVersion();
		}

		public String getEnginePath() {
			return getPath();
		}

		public int u() {
			return getVersion();
		}

		public String t() {
			return getPath();
		}

		/** Minutes between virtual ads; 0 leaves the caller's default. */
		public int getVirtualInterval() {
			return 0;
		}
	}

	public final Engine engine = new Engine();
	public final Engine engineInfo = engine;

	public static ImageLoader2 getInstance() {
		return INSTANCE;
	}

	public boolean isPhone(Context context) {
		if (context == null) {
			return true;
		}
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** No network: nothing is loaded or cached. */
	public void loadImage(String url, Object listener, Context context) {
	}

	public void handleAction(Context context, String url, String placementId, int mode, int inventory, int action) {
		openLandingUrl(context, url, placementId, mode, inventory, action);
	}

	/** Opens the URL in whatever app views it; no report is sent. */
	public void openLandingUrl(Context context, String url, String placementId, int mode, int inventory, int action) {
		if (context == null || url == null) {
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
}
