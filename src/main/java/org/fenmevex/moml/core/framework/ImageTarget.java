package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

/**
 * This is a wrapper class of base views used to abstract application of image base on view type
 * 
 */
public final class ImageTarget {
	/**
	 * The view wrapped by class
	 */
	private BaseControl view;

	/**
	 * constructs the wrapper with the view
	 * @param view the wrapped view
	 */
	public ImageTarget(BaseControl view) {
		this.view = view;
	}

	/**
	 * This method acquires the view wrapped in the class
	 * @return instance of framework view
	 */
	public final BaseControl getView() {
		return this.view;
	}

	/**
	 * This method applies the drawable item to the view through an animation
	 * @param viewId target view
	 * @param drawable drawable object to apply
	 * @param path url of resource
	 */
	public final void showImage(String viewId, Drawable drawable, String path) {
		// a list of resource required to lock
		ArrayList resources = new ArrayList(2);

		// attach resources to lock
		resources.add(viewId);
		// The view id and the view are locked together, so concurrent image updates on the same
		// view are serialized.
		resources.add(view);

		// 1. lock view and resource
		ViewUtils.lock(resources);

		// A null drawable skips the animation and goes directly to the view.
		if (drawable == null) {
			view.updateImage(viewId, drawable, path);
		} else {
			// check if view is already attached
			View targetView = ViewUtils.findView(view);

			// check if view is visible
			if (targetView != null) {
				// 2. create the animation and apply it
				ViewUtils.applyAnimation(targetView, new ImageAnimator(resources).animate(view, viewId, drawable, path));
			} else {
				// A view that is not attached gets the image at once, without an animation.
				view.updateImage(viewId, drawable, path);
			}
		}
	}
}
