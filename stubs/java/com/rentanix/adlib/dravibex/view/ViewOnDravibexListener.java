// Stand-in for the ad SDK's ViewOnDravibexListener: events of a 3D ad view (category, message).
package com.rentanix.adlib.dravibex.view;

public interface ViewOnDravibexListener {
	void onTrigger(int category, String message);
}
