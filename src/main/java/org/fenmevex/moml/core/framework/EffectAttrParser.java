/*
 * Splits an effect attribute on commas and returns its fields with defaults, so callers never deal
 * with null or malformed parts.
 */
package org.fenmevex.moml.core.framework;

/**
 * Reads a showEffect/hideEffect value of the form "type[,duration[,option]]", for example
 * "fade", "slide,500" or "slide,500,2": the effect name, its length in milliseconds and a
 * number whose meaning depends on the effect.
 */
public final class EffectAttrParser {
	/** Length in milliseconds of an effect that gives none. */
	private static final int DEFAULT_DURATION = 300;

	private EffectAttrParser() {
	}

	public static String parseType(String value) {
		return field(value, 0);
	}

	/**
	 * A missing, negative or unreadable duration gives the default length.
	 */
	public static int parseDuration(String value) {
		String text = field(value, 1);
		if (text.length() == 0)
			return DEFAULT_DURATION;
		try {
			// Decimals are rounded, so "slide,500.6" gives 501; "slide,-5" gives the default 300.
			int duration = (int) Math.round(Double.parseDouble(text));
			return duration >= 0 ? duration : DEFAULT_DURATION;
		} catch (NumberFormatException e) {
			return DEFAULT_DURATION;
		}
	}

	/**
	 * A missing or unreadable option gives 0.
	 */
	public static int parseOption(String value) {
		String text = field(value, 2);
		if (text.length() == 0)
			return 0;
		try {
			// Only whole numbers count, so "slide,500,2.5" gives 0.
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String field(String value, int index) {
		if (value == null)
			return "";
		String[] parts = value.split(",");
		// Null, a missing field and a blank field all give the empty string. " slide , 500" gives
		// "slide" and "500".
		return index < parts.length ? parts[index].trim() : "";
	}
}
