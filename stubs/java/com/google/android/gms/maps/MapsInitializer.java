// Stand-in for Google Play services' MapsInitializer: the maps need no set-up here; it reports
// whether the services are available.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

	public static int initialize(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}
}
