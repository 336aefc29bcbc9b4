// Stand-in for the ad SDK's 3D menu owner a: told which menu button was pressed (0 close,
// 1 replay, 2 sound).
package com.rentanix.adlib.dravibex.view;

public interface a {
	void a(int action);
}
