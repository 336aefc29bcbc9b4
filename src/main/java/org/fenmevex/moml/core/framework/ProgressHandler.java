/*
 * Handler that drives ProgressActivity from messages. Code 1 advances the shared progress bar by
 * progressStep, bumps the count and redraws the percent label. Code 110 finishes the activity.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

final class ProgressHandler extends Handler {
	
	private ProgressActivity activity;
	
	ProgressHandler (ProgressActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public final void handleMessage (Message msg) {
    	if (msg != null) {
        	StringBuilder b = new StringBuilder("mHandler ------------ msg.what : ");
        	b.append(msg.what).append("getProgressValue() : ").append(activity.getProgress());
        	
        	// The notice text is set to the updating string before the code is checked, so it
        	// changes for every non-null message.
        	activity.noticeView.setText(activity.getBaseContext().getResources().getIdentifier(
    				"org_fenmevex_moml_framework_res_updating", "string", "org.fenmevex.moml.framework"));
        	
    		if (msg.what == 1) {
                    ProgressActivity.progressBar.incrementProgressBy(ProgressActivity.progressStep);
                    activity.count++;
                    ProgressActivity.countView.setText(String.valueOf(activity.count));
                    /* read the progress value to set the percentage */
                    TextView view = activity.percentView;
                    // The percent is computed with integer division, so progress 1 of max 3 shows
                    // "33%".
                    view.setText(String.valueOf((Integer.toString (activity.getPercent())))+"%");
        	} else if (msg.what == 110) {
        		activity.finish ();
        	}
    	}

    	// This check runs for any message, even null. With max 0 the progress stays 0, which
    	// equals max, so the activity finishes.
    	if (activity.getProgress () == activity.getMax ()) {
    		activity.finish ();
    	}
    }
}
