/*
 * A reusable Runnable. prepare stores the property name, image and url and returns the same task
 * ready to post, and run hands them with the fixed animation to MOMLUIFrameAnimation.applyImage.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;

import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameAnimation;

/**
 * Puts an image that arrived on another thread on a frame animation, on the thread that built it.
 */
public final class ImageUpdateTask implements Runnable {
	private MOMLUIFrameAnimation animation;
	private String propName;
	private Drawable drawable;
	private String url;

	public ImageUpdateTask(MOMLUIFrameAnimation animation) {
		this.animation = animation;
	}

	/**
	 * Each call overwrites the earlier values, so preparing again before a posted run executes
	 * changes what that run applies.
	 */
	public Runnable prepare(String propName, Drawable drawable, String url) {
		this.propName = propName;
		this.drawable = drawable;
		this.url = url;
		return this;
	}

	@Override
	public void run() {
		MOMLUIFrameAnimation.applyImage(animation, propName, drawable, url);
	}
}
