/*
 * DrawableWrapper subclass that adds nothing but a type of its own. Drawing, bounds and state all
 * go to the wrapped bitmap, which the caller must darken before passing it in.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * The pressed face a button makes from its default image when it has no pressed image: the
 * darkened copy of the image (a BitmapDrawable with its colour filter set), held as a drawable
 * of its own so the default image keeps no filter. It draws and measures as the copy does.
 */
public final class PressedDrawable extends DrawableWrapper {

	public PressedDrawable(BitmapDrawable darkened) {
		super(darkened);
	}
}
