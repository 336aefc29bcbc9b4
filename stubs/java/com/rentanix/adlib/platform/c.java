// Stand-in for the ad SDK's platform state c: always ready, with the installed-engine record of
// ImageLoader2 (no engine installed).
package com.rentanix.adlib.platform;

public class c {
	private static final c INSTANCE = new c();

	/** Platform ready; when false a 3D request waits a second first. */
	public boolean e = true;
	public final ImageLoader2.Engine i = ImageLoader2.getInstance().engine;

	public static c a() {
		return INSTANCE;
	}
}
