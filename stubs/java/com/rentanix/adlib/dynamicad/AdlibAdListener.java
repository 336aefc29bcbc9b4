// Stand-in for the ad SDK's AdlibAdListener: a native ad's data, or a failure code.
package com.rentanix.adlib.dynamicad;

import org.json.JSONObject;

public interface AdlibAdListener {
	void onAdReceived(JSONObject data);

	void onAdFailed(int code);
}
