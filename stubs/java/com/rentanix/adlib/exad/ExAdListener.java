// Stand-in for the ad SDK's ExAdListener: an exchange ad's HTML and background colour, or a
// failure code.
package com.rentanix.adlib.exad;

public interface ExAdListener {
	void onAdReceived(String html, String bgColor);

	void onAdFailed(int code);
}
