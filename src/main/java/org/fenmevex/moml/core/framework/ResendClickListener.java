/*
 * A dialog button listener that sends its stored Message to that message's target, whichever
 * button was pressed.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;
import android.os.Message;

/**
 * Answers a form resubmission: send the form data again.
 */
public final class ResendClickListener implements DialogInterface.OnClickListener {

	private final Message resend;

	public ResendClickListener(Message resend) {
		this.resend = resend;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		resend.sendToTarget();
	}
}
