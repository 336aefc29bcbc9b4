// Stand-in for the ad SDK's ExAdRequestStatus: the last request state kept per exchange-ad key.
package com.rentanix.adlib.exad;

import java.util.Date;

public class ExAdRequestStatus {
	public boolean pending;
	public int status;
	public String html;
	public Date timestamp;
	/** Server interval; 0 until the server sends one. */
	public int interval;
	public int networkIndex;
}
