package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Puts a loaded image on a control at the control's next animation step. The resources (the
 * view id and the control) were locked by ViewUtils.lock when the image arrived; when several
 * images for the same view id of a control are under way, only the one locked last is applied,
 * so an older image never covers a newer one.
 */
final class ImageAnimator {
	private ArrayList resources;
	private int ticket;

	ImageAnimator(ArrayList resources) {
		this.resources = resources;
		this.ticket = ViewUtils.lockTicket(resources);
	}

	final Runnable animate(final BaseControl view, final String viewId, final Drawable drawable, final String path) {
		return new Runnable() {
			@Override
			public void run() {
				if (ViewUtils.unlock(resources, ticket)) {
					view.updateImage(viewId, drawable, path);
				}
			}
		};
	}
}
