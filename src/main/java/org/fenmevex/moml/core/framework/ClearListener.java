/*
 * Click listener that resets the given ProgressActivity's progress bar, count, max label and max
 * input.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

final class ClearListener implements View.OnClickListener {
	private ProgressActivity activity = null;
	ClearListener(ProgressActivity act) {
		activity = act;
	}
	@Override
	public final void onClick (View v) {
        activity.reset ();
	}
}
