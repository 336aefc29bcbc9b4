// Stand-in for the ad SDK's 3D engine helper b: b() gives the engine loader's last argument,
// which the stand-in engine loader does not use.
package com.rentanix.adlib.dravibex.util;

public class b {
	private static final b INSTANCE = new b();

	public static b a() {
		return INSTANCE;
	}

	public static Object b() {
		return null;
	}
}
