/*
 * Minus-button click listener whose onClick does nothing to the progress.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

final class ProgressMinusListener implements View.OnClickListener {		
	@Override
	public final void onClick(View v) {
	}
}
