package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class performs callback group of images
 * 
 */
public final class ImageCallbackGroup {
	/**
	 * list of callbacks of the group
	 */
	private ArrayList callbacks = new ArrayList();
	/**
	 * key of specific group
	 */
	private String key;
	/**
	 * whether this group is persistent
	 */
	private boolean persistent;

	/**
	 * constructs an instance of class
	 * @param key source url of image group
	 * @param persistent whether this group is persistent
	 */
	public ImageCallbackGroup(String key, boolean persistent) {
		this.key = key;
		this.persistent = persistent;
	}

	/**
	 * This method gets the key source URL identifier of the group
	 * @return key of the image group
	 */
	public final String getKey() {
		return this.key;
	}

	/**
	 * This method detaches all references to an ImageTarget
	 * @param target ImageTarget tat requested for imaged
	 */
	public final void detach(ImageTarget target) {
		// Every access to the callback list goes through a lock on it, since callbacks may be
		// added from other threads while this loop runs.
		synchronized (this.callbacks) {
			Iterator iter = this.callbacks.iterator();

			// iterate thru callbacks and detach listener to source
			while (iter.hasNext()) {
				ImageCallback callback = (ImageCallback) iter.next();
				callback.detach(target);

				if (callback.isDone()) {
					// remove callback
					iter.remove();
				}
			}
		}
	}

	/**
	 * This method dispatches applying image to ImageTargets
	 * @param target ImageTarget tat requested for imaged
	 * @param viewId target view ID of AP page
	 */
	public final void dispatch(ImageTarget target, String viewId) {
		synchronized (this.callbacks) {
			Iterator iter = this.callbacks.iterator();

			// iterate thru callbacks executing callback
			while (iter.hasNext()) {
				ImageCallback callback = (ImageCallback) iter.next();
				callback.dispatch(target, viewId);

				//remove once the callback was dispatched
				if (callback.isDone()) {
					// A callback is removed only after it has dispatched and reports done.
					iter.remove();
				}
			}
		}
	}

	/**
	 * This method dispatches the display mode to all callbacks
	 * @param target the target view
	 * @param viewId the view id
	 * @param type the display mode
	 */
	public final void dispatchType(ImageTarget target, String viewId, DisplayMode type) {
		// synchronize callbacks
		synchronized (this.callbacks) {
			// iterate thru list
			for (Iterator iter = callbacks.iterator(); iter.hasNext();) {
				// get callback
				ImageCallback callback = (ImageCallback) iter.next();
				callback.dispatchType(target, viewId, type);
			}
		}
	}

	/**
	 * This method adds callbacks list
	 * @param callback ImageCallback generated per request
	 */
	public final void addCallback(ImageCallback callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	/**
	 * This method finds a first callback with a matching manager
	 * @param target ImageTarget linked to the view ID
	 * @param viewId target view ID
	 * @return Image currently requested
	 */
	public final ImageCallback findCallback(ImageTarget target, String viewId) {
		// synchronize callbacks
		synchronized (callbacks) {
			// process thru list
			for (Iterator iter = callbacks.iterator(); iter.hasNext();) {
				// get current callback
				ImageCallback callback = (ImageCallback) iter.next();
				// find matching request with manager
				ImageRequest request = callback.findRequest(target);

				// The first match wins; a request from a different target is skipped even when the
				// view id matches.
				if (request != null && request.getManager().getTarget() == target && request.matchesViewId(viewId)) {
					return callback;
				}
			}

			return null;
		}
	}

	/**
	 * This method deletes a callback from list
	 * @param callback ImageCallback to remove
	 */
	public final void removeCallback(ImageCallback callback) {
		synchronized (this.callbacks) {
			callbacks.remove(callback);
		}
	}

	/**
	 * This method gets whether the ImageCallbackGroup state is persistent
	 * @return persistent of ImageCallbackGroup
	 */
	public final boolean isPersistent() {
		return this.persistent;
	}

	/**
	 * This method gets first callback
	 * @return first ImageCallback entry or null
	 */
	public final ImageCallback getFirstCallback() {
		// Unlike the other methods, this one reads the list without the lock.
		return (callbacks.size() > 0) ? (ImageCallback) callbacks.get(0) : null;
	}

	/**
	 * This method gets the size of callback list
	 * @return value of List length
	 */
	public final int size() {
		return this.callbacks.size();
	}
}
