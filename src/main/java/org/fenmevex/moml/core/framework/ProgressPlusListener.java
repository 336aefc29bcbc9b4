package org.fenmevex.moml.core.framework;

import android.view.View;

/**
 * The step value is used as the message code, so a step other than 1 is not handled as a tick.
 */
final class ProgressPlusListener implements View.OnClickListener {
	@Override
	public final void onClick (View v) {
		/* advance the progress bar by one step */
		ProgressActivity.getHandler().sendEmptyMessage(ProgressActivity.progressStep);
	}
}
