/*
 * Mutable holder with public fields; with no equals or hashCode, two keys are equal only when they
 * are the same object.
 */
package org.fenmevex.moml.core.framework;

/**
 * What a label's text size was last fitted for (FontFitViewProcessor): the text, the area and
 * the size limits. The fit is searched again only when one of them changes.
 */
public final class TextFitKey {
	public CharSequence text;
	public int width;
	public int height;
	public float minTextSize;
	public float maxTextSize;

	/** The argument only tells this constructor apart; the key starts empty. */
	public TextFitKey(byte unused) {
	}
}
