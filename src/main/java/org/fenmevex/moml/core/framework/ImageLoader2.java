package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * Loads the images of every ImageManager. Requests for one source share a callback group and
 * one load: the source is read through the MOML resource manager (assets, storage, http) and
 * decoded on worker threads, scaled down to the size first asked for; the image is then handed
 * to every callback of the group on the main thread. A group lives while it has callbacks;
 * groups of embedded resources ("embed:") are persistent and keep their image for later
 * requests.
 *
 * All methods are called on the main thread.
 */
public final class ImageLoader2 {
	private static final int THREADS = 2;

	private static ImageLoader2 instance;

	/** groups by source */
	private HashMap groups = new HashMap();
	/** loaded images by source */
	private HashMap images = new HashMap();
	/** running loads by source */
	private HashMap tasks = new HashMap();
	/** callbacks made for each source, so a load can hand its image to them */
	private HashMap callbacks = new HashMap();

	private ExecutorService executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader2");
			thread.setDaemon(true);
			return thread;
		}
	});
	private Handler handler = new Handler(Looper.getMainLooper());

	private ImageLoader2() {
	}

	public static synchronized ImageLoader2 getInstance() {
		if (instance == null) {
			instance = new ImageLoader2();
		}
		return instance;
	}

	/**
	 * Asks for the image of an entry: the view gets it once loaded, at once when it is already.
	 */
	public final void loadImage(ImageEntry entry) {
		String key = entry.getPath();
		ImageManager manager = entry.getManager();
		ImageTarget target = manager.getTarget();

		ImageCallbackGroup group = (ImageCallbackGroup) groups.get(key);
		if (group == null) {
			group = new ImageCallbackGroup(key, key.startsWith("embed:"));
			groups.put(key, group);
		}

		ImageCallback callback = find(group, target, entry.getViewId());
		if (callback == null) {
			callback = new ImageCallback(group, new ImageRequest(manager, entry.getViewId(), entry.getMode()));
			group.addCallback(callback);
			manager.addCallback(callback);
			ArrayList list = (ArrayList) callbacks.get(key);
			if (list == null) {
				list = new ArrayList();
				callbacks.put(key, list);
			}
			list.add(callback);
		} else {
			callback.renew(entry.getMode());
		}

		if (images.containsKey(key)) {
			callback.setImage((Drawable) images.get(key));
		} else if (!tasks.containsKey(key)) {
			start(entry);
		}
	}

	/**
	 * Changes how an image already asked for is shown on a view; a view that never asked for the
	 * source is left alone.
	 */
	public final void attachListener(ImageTarget target, String path, String viewId, DisplayMode mode) {
		ImageCallbackGroup group = (ImageCallbackGroup) groups.get(path);
		if (group != null) {
			ImageCallback callback = find(group, target, viewId);
			if (callback != null) {
				callback.dispatchType(target, viewId, mode);
			}
		}
	}

	/**
	 * Cancels the requests of a view; the manager then dispatches them so that they end.
	 */
	public final void cancelRequest(ImageTarget target, String viewId) {
		for (Iterator it = groups.values().iterator(); it.hasNext();) {
			ImageCallbackGroup group = (ImageCallbackGroup) it.next();
			ImageCallback callback = find(group, target, viewId);
			if (callback != null) {
				callback.cancel();
			}
		}
	}

	/**
	 * Ends every request of a target and drops the groups left without callbacks.
	 */
	public final void cancelRequests(ImageTarget target) {
		ArrayList keys = new ArrayList(groups.keySet());
		for (int i = 0; i < keys.size(); i++) {
			ImageCallbackGroup group = (ImageCallbackGroup) groups.get(keys.get(i));
			group.detach(target);
			removeGroup(group.getKey());
		}
	}

	/**
	 * Stops the loads that only a target is waiting for.
	 */
	public final void cancelTasks(ImageTarget target) {
		ArrayList keys = new ArrayList(tasks.keySet());
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			if (groups.get(key) == null || onlyWaitedForBy(key, target)) {
				Future task = (Future) tasks.remove(key);
				task.cancel(true);
			}
		}
	}

	/**
	 * The live callback of a view in a group; done ones found on the way are taken out of the
	 * group.
	 */
	private static ImageCallback find(ImageCallbackGroup group, ImageTarget target, String viewId) {
		ImageCallback callback;
		while ((callback = group.findCallback(target, viewId)) != null && callback.isDone()) {
			group.removeCallback(callback);
		}
		return callback;
	}

	/** True when every live callback waiting for a group's load belongs to the target. */
	private boolean onlyWaitedForBy(String key, ImageTarget target) {
		ArrayList list = live(key);
		for (int i = 0; i < list.size(); i++) {
			if (((ImageCallback) list.get(i)).findRequest(target) == null) {
				return false;
			}
		}
		return true;
	}

	/** The callbacks made for a source that are not done yet. */
	private ArrayList live(String key) {
		ArrayList list = (ArrayList) callbacks.get(key);
		if (list == null) {
			return new ArrayList();
		}
		for (Iterator it = list.iterator(); it.hasNext();) {
			if (((ImageCallback) it.next()).isDone()) {
				it.remove();
			}
		}
		return list;
	}

	/**
	 * Ends the request of a view for one source; the group goes when it has no callback left.
	 */
	public final void removeCallback(String source, ImageTarget target, String viewId) {
		ImageCallbackGroup group = (ImageCallbackGroup) groups.get(source);
		if (group != null) {
			ImageCallback callback = find(group, target, viewId);
			if (callback != null) {
				callback.finish();
				group.removeCallback(callback);
			}
			removeGroup(source);
		}
	}

	/**
	 * Drops a group that has no callback left, with its load and its image; persistent groups
	 * stay.
	 */
	public final void removeGroup(String key) {
		ImageCallbackGroup group = (ImageCallbackGroup) groups.get(key);
		if (group == null || group.size() > 0 || group.isPersistent()) {
			return;
		}
		groups.remove(key);
		images.remove(key);
		callbacks.remove(key);
		Future task = (Future) tasks.remove(key);
		if (task != null) {
			task.cancel(true);
		}
	}

	/** Starts loading the source of an entry on a worker thread. */
	private void start(final ImageEntry entry) {
		final String key = entry.getPath();
		final MOMLContext context = entry.getContext();
		final int width = entry.getWidth();
		final int height = entry.getHeight();

		Future task = executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(context, key, width, height);
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						loaded(context, key, bitmap);
					}
				});
			}
		});
		tasks.put(key, task);
	}

	/** A load has ended; its image goes to every callback of the group. */
	private void loaded(MOMLContext context, String key, Bitmap bitmap) {
		tasks.remove(key);
		ImageCallbackGroup group = (ImageCallbackGroup) groups.get(key);
		if (group == null) {
			return;
		}
		if (bitmap == null) {
			// A source that cannot be read (the resource manager has reported it) is asked for
			// again by the next request.
			return;
		}

		Drawable drawable = new BitmapDrawable(context.getMomlView().getResources(), bitmap);
		images.put(key, drawable);

		ArrayList list = new ArrayList(live(key));
		for (int i = 0; i < list.size(); i++) {
			((ImageCallback) list.get(i)).setImage(drawable);
		}
	}

	/**
	 * Reads and decodes a source, scaled down by a power of two while it stays at least the wanted
	 * size; null when it cannot be read.
	 */
	private static Bitmap decode(MOMLContext context, String path, int width, int height) {
		InputStream in = null;
		try {
			in = context.getResFileManager().getResource(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			byte[] data = out.toByteArray();

			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			if (width > 0 && height > 0) {
				while (bounds.outWidth / (options.inSampleSize * 2) >= width
						&& bounds.outHeight / (options.inSampleSize * 2) >= height) {
					options.inSampleSize *= 2;
				}
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
