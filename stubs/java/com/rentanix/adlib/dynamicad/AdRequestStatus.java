// Stand-in for the ad SDK's AdRequestStatus: the last request state kept per native-ad key.
package com.rentanix.adlib.dynamicad;

import java.util.Date;

public class AdRequestStatus {
	public boolean pending;
	public int status;
	public String html;
	public Date timestamp;
	/** Server interval; 0 until the server sends one. */
	public int interval;
	public int networkIndex;
}
