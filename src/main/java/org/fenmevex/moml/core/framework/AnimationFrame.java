/*
 * A plain mutable holder for one frame's data, with public fields and no checks, so any code
 * holding it may set them.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;

/**
 * One frame of a frame animation: the image's path, how long it is shown in milliseconds, and
 * the image once it has been loaded (null until then).
 */
public final class AnimationFrame {
	public String path;
	public long duration;
	public Drawable drawable;
}
