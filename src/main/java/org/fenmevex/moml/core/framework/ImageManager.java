package org.fenmevex.moml.core.framework;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.util.MOMLColor;

/**
 * manages the image requests of an ImageTarget and applies images to its view
 * 
 */
public final class ImageManager {
	/**
	 * ImageTarget of manager
	 */
	private ImageTarget target;
	/**
	 * default handler
	 */
	private Handler handler = new Handler();
	/**
	 * list of current running callbacks
	 */
	private ArrayList callbacks = new ArrayList();
	/**
	 * map of previous entries per view
	 */
	private HashMap previousEntries = new HashMap();
	/**
	 * map of new requested entries
	 */
	private HashMap entries = new HashMap();

	/**
	 * This method releases a request
	 * @param source image source path
	 * @param viewId identifier of view
	 */
	private void releaseImage(String source, String viewId) {
		// remove entry from list of previous entries
		previousEntries.remove(viewId);

		// Color sources never registered a loader callback, so there is nothing to remove.
		if (!MOMLColor.isColor(source)) {
			ImageLoader2.getInstance().removeCallback(source, this.target, viewId); 
		}
	}

	/**
	 * This method notifies all callbacks that an image of a view has been updated
	 * @param viewId identifier of view
	 */
	private void notifyCallbacks(String viewId) {
		Iterator iter = this.callbacks.iterator();

		while (iter.hasNext()) {
			ImageCallback callback = (ImageCallback) iter.next();

			// callback will dispatch the view
			callback.dispatch(target, viewId);

			// A done callback leaves this list and its group; the group is dropped from the loader
			// only once its last callback is done.
			if (callback.isDone()) {
				// left last callback of a group
				ImageCallbackGroup group = callback.getGroup();
				group.removeCallback(callback);
				// remove callback
				iter.remove();

				if (group.size() == 0) {
					// release group when empty
					ImageLoader2.getInstance().removeGroup(group.getKey());
				}
			}
		}
	}

	/**
	 * This method access the default handler
	 * @return default handler
	 */
	public final Handler getHandler() {
		return this.handler;
	}

	/**
	 * This method sets the imagetarget of manager
	 * @param target the specific ImageTarget
	 * @return the manager for chaining
	 */
	public final ImageManager setTarget(ImageTarget target) {
		this.target = target;
		return this;
	}

	/**
	 * This method releases all requests with view id
	 * @param viewId the view identification
	 */
	public final void release(String viewId) {
		// cancel all requests on the queue
		ImageLoader2.getInstance().cancelRequest(this.target, viewId);
		// notify all callbacks
		notifyCallbacks(viewId);
		// remove from current entries
		this.entries.remove(viewId);
	}

	/**
	 * This method applies a drawable to a view and releases the previous request of the view
	 * @param viewId the target view id
	 * @param drawable the drawable to apply
	 * @param source the source of the drawable
	 */
	final void applyDrawable(String viewId, Drawable drawable, String source) {
		// get current entry
		ImageEntry entry = (ImageEntry) this.entries.get(viewId);

		// delete the entry if they matched
		if (entry == null || entry.getPath().equals(source)) {
			// get previous entry
			ImageEntry previousEntry = (ImageEntry) previousEntries.get(viewId);
			// check if we have a previous entry
			if (previousEntry != null) {
				// The previous request is released only when the current entry is missing or its
				// path matches the source shown, so a late result from an old request does not
				// free it.
				releaseImage(previousEntry.getPath(), previousEntry.getViewId());
			}
		}

		this.target.showImage(viewId, drawable, source);
	}

	/**
	 * This method will apply image to a view
	 * @param path the url of the view
	 * @param viewId the target view id
	 * @param mode the display mode
	 */
	public final void applyImage(String path, String viewId, String mode) {
		// perform request to the connection queue
		ImageLoader2.getInstance().attachListener(this.target, path, viewId, DisplayMode.valueOf(mode));
	}

	/**
	 * This method adds callbacks to the list of callbacks
	 * @param callback the added callback
	 */
	public final void addCallback(ImageCallback callback) {
		this.callbacks.add(callback);
	}

	/**
	 * This method loads image via url
	 * @param context the MOML context object
	 * @param source the url of the source
	 * @param viewId the target view id
	 * @param width target width
	 * @param height target height
	 * @param mode the display mode
	 */
	public final void loadImage(MOMLContext context, String source, String viewId, int width, int height, String mode) {
		// get current entry
		ImageEntry entry = (ImageEntry) this.entries.get(viewId);

		// check if request is different as previous one
		if (entry != null && !entry.getSource().equals(source)) {
			// Keeps the old entry so applyDrawable can release it once the new image is shown.
			previousEntries.put(viewId, entry);
		}

		// save current entry
		entry = new ImageEntry(context, source, this, viewId, width, height, DisplayMode.valueOf(mode));
		entries.put(viewId, entry);

		// parse the URL as a color
		int color = MOMLColor.parseColor(source);

		// The return value 12246017 is treated as "not a color", so any other value is applied as
		// a color and no download is queued.
		if (color != 12246017) {
			ColorDrawable drawable = null;

			try {
				drawable = new ColorDrawable(color);
			} catch (Exception e) {
				// On failure the drawable stays null, and a null drawable goes straight to
				// updateImage.
				context.setError("image.parseColor", "invalid color format", source);
			}
			applyDrawable(viewId, drawable, source);
		} else {
			// load image to the connection queue
			ImageLoader2.getInstance().loadImage(entry);
		}
	}

	/**
	 * This method gets the ImageTarget
	 * @return the ImageTarget attached
	 */
	public final ImageTarget getTarget() {
		return this.target;
	}

	/**
	 * This method clears all entries
	 */
	public final void clearAll() {
		// check if the list exists
		if (entries.size() > 0) {
			// cancel all running tasks
			ImageLoader2.getInstance().cancelTasks(this.target);
			// cancel all requests on the queue
			ImageLoader2.getInstance().cancelRequests(this.target);

			// Entries are cleared only when there were any, but previous entries are always
			// cleared.
			entries.clear();
		}

		previousEntries.clear();
	}
}
