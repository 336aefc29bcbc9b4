// Stand-in for the ad SDK's 3D string helper c: a(value, fallback) gives the fallback for null.
package com.rentanix.adlib.dravibex.util;

public class c {
	private static final c INSTANCE = new c();

	public static c a() {
		return INSTANCE;
	}

	public static String a(String value, String fallback) {
		return value == null ? fallback : value;
	}
}
