package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * One image request of an ImageManager: which source to show on which view id, the size the
 * image is wanted at and how it is shown.
 */
public final class ImageEntry {
	private MOMLContext context;
	private String source;
	private ImageManager manager;
	private String viewId;
	private int width;
	private int height;
	private DisplayMode mode;

	public ImageEntry(MOMLContext context, String source, ImageManager manager, String viewId, int width, int height,
			DisplayMode mode) {
		this.context = context;
		this.source = source;
		this.manager = manager;
		this.viewId = viewId;
		this.width = width;
		this.height = height;
		this.mode = mode;
	}

	/**
	 * The source as the loader keys it; the loaded image is reported with this path.
	 */
	public final String getPath() {
		return source;
	}

	/**
	 * The source as requested.
	 */
	public final String getSource() {
		return source;
	}

	public final String getViewId() {
		return viewId;
	}

	final MOMLContext getContext() {
		return context;
	}

	final ImageManager getManager() {
		return manager;
	}

	final int getWidth() {
		return width;
	}

	final int getHeight() {
		return height;
	}

	final DisplayMode getMode() {
		return mode;
	}
}
