// Stand-in for NASWall's offerwall SDK (NASWall): it has no ads, so open() shows nothing.
package com.nextapps.naswall;

import android.content.Context;

public class NASWall {

	public static void init(Context context, boolean testMode) {
	}

	public static void open(Context context, String userId) {
	}
}
