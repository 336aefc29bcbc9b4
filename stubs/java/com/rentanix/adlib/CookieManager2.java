// Stand-in for the ad SDK's core (com.rentanix.adlib.CookieManager2) that a 3D ad loader keeps
// per ad id: it only keeps the test flag; it never posts to the handler it is given.
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;

public class CookieManager2 {
	/** The test flag, read by the 3D ad request. */
	public boolean e_2 = false;

	public CookieManager2(String adId, Handler handler) {
	}

	public void onCreate(Context context) {
	}

	public void onResume(Context context) {
	}

	public void onDestroy(Context context) {
	}

	public void setAdlibTestMode(boolean testMode) {
		e_2 = testMode;
	}
}
