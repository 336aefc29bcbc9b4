/*
 * Regex test with one precompiled pattern shared by all calls; Pattern instances are thread-safe.
 */
package org.fenmevex.moml.core.framework;

import java.util.regex.Pattern;

/**
 * Tells plain numbers from values that need evaluating.
 */
public final class ValueChecker {
	/**
	 * Accepts "1.", ".5", "1e5" and "-2.5E-3". Rejects ".", "1.2.3", "e5" and a comma as the
	 * decimal mark.
	 */
	private static final Pattern number = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	private ValueChecker() {
	}

	/**
	 * True for a decimal number such as "12", "-3.5" or " .5 " (surrounding blanks allowed).
	 * Null, words and expressions give false.
	 */
	public static boolean isNumber(String value) {
		if (value == null)
			return false;
		// matches() needs the whole trimmed text to fit, so "12px" gives false.
		return number.matcher(value.trim()).matches();
	}
}
