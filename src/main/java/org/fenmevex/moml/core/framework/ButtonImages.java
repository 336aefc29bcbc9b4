/*
 * Holds three image slots for a video control's button. Each slot pairs a fixed lookup key with a
 * drawable that stays null until it is filled in. The slots are final, so only their drawables
 * ever change.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;

/**
 * The images of the video control's button: the one that starts playback and those of its pressed
 * and checked states. Each is requested from the control's image cache under its path, and its
 * drawable is filled in when the cache reports that path loaded.
 */
public final class ButtonImages {

	/** One image of the button. */
	public static final class ButtonImage {
		/** The key the image is requested under and reported back with. */
		public final String path;

		/** The loaded image; null until the cache delivers it. */
		public Drawable drawable;

		/**
		 * Package-private, so only code in this package creates slots, and a slot's path never
		 * changes.
		 */
		ButtonImage(String path) {
			this.path = path;
		}
	}

	// The keys differ from BaseControl's own image attribute names (defaultImg, pressedImg,
	// checkedImg), so images a page sets on the control itself are not taken for the button's.
	public final ButtonImage startImage = new ButtonImage("videoStartImg");
	public final ButtonImage pressedImage = new ButtonImage("videoPressedImg");
	public final ButtonImage checkedImage = new ButtonImage("videoCheckedImg");

	/**
	 * The marker is ignored; it only makes this constructor signature distinct.
	 */
	public ButtonImages(byte marker) {
	}
}
