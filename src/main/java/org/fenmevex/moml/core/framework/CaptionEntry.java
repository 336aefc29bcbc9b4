package org.fenmevex.moml.core.framework;

/**
 * One caption of a video: the text shown from its time on, until an entry with a later time
 * replaces it. An empty text clears the caption.
 */
public final class CaptionEntry {
	/** Milliseconds from the start of the video. */
	public long time;

	/** HTML text; empty until the caption loader sets it. */
	public String text = "";
}
