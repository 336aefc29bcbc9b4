// Stand-in for the offerwall SDK's AES_Util: the SDK's key and cipher are not known and its
// server is not reached, so "encrypt" only Base64-encodes the value (it hides nothing).
package com.brabelor.lib;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class AES_Util {

	public static String encrypt(String value) throws Exception {
		if (value == null) {
			throw new IllegalArgumentException("nothing to encrypt");
		}
		return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
