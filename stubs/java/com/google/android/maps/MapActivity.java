// Stand-in for the Google Maps v1 add-on's MapActivity: the Activity a MapView has to live in.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Whether the activity shows a route; the map service wants to know. */
	protected abstract boolean isRouteDisplayed();
}
