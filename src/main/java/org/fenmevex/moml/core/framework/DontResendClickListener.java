/*
 * Sends the prepared don't-resend message when the dialog button this listener is attached to is
 * pressed; the button index is not checked.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;
import android.os.Message;

/**
 * Answers a form resubmission: do not send the form data again.
 */
public final class DontResendClickListener implements DialogInterface.OnClickListener {

	private final Message dontResend;

	public DontResendClickListener(Message dontResend) {
		this.dontResend = dontResend;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dontResend.sendToTarget();
	}
}
