/*
 * Holds one view's image request for its manager. The manager and view id never change after
 * construction; code in this package may change the display mode and mark the request cancelled,
 * while outside code can only read the manager and compare view ids.
 */
package org.fenmevex.moml.core.framework;

/**
 * The wish of one view (a view id of an ImageManager's target) for the image of a callback
 * group, with the way it is to be shown.
 */
public final class ImageRequest {
	private ImageManager manager;
	private String viewId;
	private DisplayMode mode;
	private boolean cancelled;

	ImageRequest(ImageManager manager, String viewId, DisplayMode mode) {
		this.manager = manager;
		this.viewId = viewId;
		this.mode = mode;
	}

	public final ImageManager getManager() {
		return manager;
	}

	/**
	 * Compares with equals on the stored id, so the id given at construction must not be null. A
	 * null argument simply gives false.
	 */
	public final boolean matchesViewId(String viewId) {
		return this.viewId.equals(viewId);
	}

	final String getViewId() {
		return viewId;
	}

	final DisplayMode getMode() {
		return mode;
	}

	final void setMode(DisplayMode mode) {
		this.mode = mode;
	}

	final boolean isCancelled() {
		return cancelled;
	}

	final void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
