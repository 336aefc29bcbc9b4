// Stand-in for the ad SDK's 3D ad request callback b: an error code, or the ad response.
package com.rentanix.adlib.dravibex;

import org.json.JSONObject;

public interface b {
	void a(int errorCode);

	void a(JSONObject response);
}
