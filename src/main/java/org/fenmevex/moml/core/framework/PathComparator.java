/*
 * Comparator for sorting listed paths without regard to case, with a case-sensitive tie-break.
 */
package org.fenmevex.moml.core.framework;

import java.util.Comparator;

/**
 * Orders the paths of a file listing (file.dir): alphabetically without regard to case, paths
 * that differ only in case in their own order. The byte argument carries nothing.
 */
public final class PathComparator implements Comparator<String> {
	public PathComparator(byte ignored) {
	}

	@Override
	public int compare(String a, String b) {
		int c = a.compareToIgnoreCase(b);
		// The tie-break keeps "A.txt" and "a.txt" unequal, so a sorted set keeps both; "A.txt"
		// sorts first because 'A' is below 'a'.
		return c != 0 ? c : a.compareTo(b);
	}
}
