/*
 * Click listener that reads the max input field and applies the number through
 * ProgressActivity.setMax to the progress bar and max label.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

final class SetMaxListener implements View.OnClickListener {
	private ProgressActivity activity = null;
	SetMaxListener(ProgressActivity act) {
		activity = act;
	}
	@Override
	public final void onClick (View v) {
		int nValue = 0;
        
        String max = activity.maxInput.getText().toString ();
        
        // Non-numeric or out-of-range text is ignored; empty input sets max to 0.
        if (max != null && max.length() != 0) {
        	try {
        		// Negative text such as "-5" parses and is passed on to setMax unchanged.
        		nValue = Integer.parseInt(activity.maxInput.getText().toString ());
        	} catch (NumberFormatException e) {
        		return;
        	}
        }
        
        ProgressActivity.setMax(nValue);
	}
}
