package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;

/**
 * Delivers the image of a callback group (one source) to one request. It receives the image
 * once the group's source is loaded and puts it on the view, or takes it off, as the request's
 * mode says; it is done once the request is cancelled and that has been dispatched.
 */
public final class ImageCallback {
	private ImageCallbackGroup group;
	private ImageRequest request;
	private Drawable drawable;
	private boolean loaded;
	private boolean done;

	ImageCallback(ImageCallbackGroup group, ImageRequest request) {
		this.group = group;
		this.request = request;
	}

	public final ImageCallbackGroup getGroup() {
		return group;
	}

	/**
	 * The request of this callback when it was made for the target, else null.
	 */
	public final ImageRequest findRequest(ImageTarget target) {
		return request.getManager().getTarget() == target ? request : null;
	}

	public final boolean isDone() {
		return done;
	}

	private boolean matches(ImageTarget target, String viewId) {
		return request.getManager().getTarget() == target && request.matchesViewId(viewId);
	}

	/**
	 * Brings the view of the request up to date: a cancelled request ends the callback,
	 * otherwise a loaded image is shown or taken off by the mode.
	 */
	public final void dispatch(ImageTarget target, String viewId) {
		if (done || !matches(target, viewId)) {
			return;
		}
		if (request.isCancelled()) {
			done = true;
		} else {
			deliver();
		}
	}

	/**
	 * Changes how the image is shown and applies it.
	 */
	public final void dispatchType(ImageTarget target, String viewId, DisplayMode type) {
		if (done || !matches(target, viewId)) {
			return;
		}
		request.setMode(type);
		request.setCancelled(false);
		deliver();
	}

	/**
	 * Ends every request this callback holds for the target.
	 */
	public final void detach(ImageTarget target) {
		if (request.getManager().getTarget() == target) {
			request.setCancelled(true);
			done = true;
		}
	}

	/** The request is wanted again, e.g. loaded once more after a release. */
	final void renew(DisplayMode mode) {
		request.setMode(mode);
		request.setCancelled(false);
	}

	final void cancel() {
		request.setCancelled(true);
	}

	/** Marks the callback as done without dispatching. */
	final void finish() {
		request.setCancelled(true);
		done = true;
	}

	/** The group's source has been loaded. */
	final void setImage(Drawable drawable) {
		this.drawable = drawable;
		this.loaded = true;
		deliver();
	}

	final boolean isLoaded() {
		return loaded;
	}

	/** Applies the image to the view on the manager's handler, in the request's mode. */
	private void deliver() {
		if (!loaded || done || request.isCancelled()) {
			return;
		}
		final ImageManager manager = request.getManager();
		final String viewId = request.getViewId();
		final Drawable image = request.getMode() == DisplayMode.SHOW ? drawable : null;
		final String source = group.getKey();

		manager.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// The request may have been released meanwhile.
				if (!done && !request.isCancelled()) {
					manager.applyDrawable(viewId, image, source);
				}
			}
		});
	}
}
