/*
 * Converts colour strings to ARGB ints. toColor does the work and returns null for anything it
 * cannot read. isColor tests for that null, and parseColor turns it into a fixed fallback value.
 */
package org.fenmevex.moml.framework.pub.util;

import android.graphics.Color;

/**
 * Reads colour attribute values: "#RGB", "#ARGB", "#RRGGBB", "#AARRGGBB" (no alpha means
 * opaque) and the colour names android.graphics.Color knows, such as "red".
 */
public final class MOMLColor {
	/** What parseColor returns for a value that is not a colour (0x00BADD01). */
	private static final int INVALID_COLOR = 12246017;

	private MOMLColor() {
	}

	public static boolean isColor(String value) {
		return toColor(value) != null;
	}

	/**
	 * The ARGB value of the colour, or 12246017 when the value is not a colour.
	 */
	public static int parseColor(String value) {
		Integer color = toColor(value);
		return color != null ? color.intValue() : INVALID_COLOR;
	}

	private static Integer toColor(String value) {
		if (value == null)
			return null;
		String s = value.trim();
		if (s.length() == 0)
			return null;

		if (s.charAt(0) == '#') {
			String hex = s.substring(1);
			// At least one hex digit is required, so "#" alone or "#12g4" is not a colour.
			if (!hex.matches("[0-9a-fA-F]+"))
				return null;
			switch (hex.length()) {
			case 3:
			case 4:
				// short forms repeat each digit: "#f80" is "#ff8800"
				StringBuilder full = new StringBuilder(hex.length() == 3 ? "ff" : "");
				for (int i = 0; i < hex.length(); i++)
					full.append(hex.charAt(i)).append(hex.charAt(i));
				// The expanded form has eight hex digits and can exceed Integer.MAX_VALUE. It is
				// therefore parsed as a long and cast, which keeps the bit pattern: "ffff8800"
				// gives 0xFFFF8800.
				return Integer.valueOf((int) Long.parseLong(full.toString(), 16));
			case 6:
				// Six digits fit in an int, and the alpha byte is OR-ed in to make the colour
				// opaque.
				return Integer.valueOf(0xff000000 | Integer.parseInt(hex, 16));
			case 8:
				// Parsed as a long for the same reason as the short forms; "80ff0000" would
				// overflow Integer.parseInt.
				return Integer.valueOf((int) Long.parseLong(hex, 16));
			default:
				return null;
			}
		}

		try {
			// Only names reach Color.parseColor here. An unknown name throws
			// IllegalArgumentException, which is caught as not a colour.
			return Integer.valueOf(Color.parseColor(s));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
