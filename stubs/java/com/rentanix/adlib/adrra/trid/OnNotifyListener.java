// Stand-in for the ad SDK's 3D engine notification listener (key, value).
package com.rentanix.adlib.adrra.trid;

public interface OnNotifyListener {
	int onNotify(String key, String value);
}
