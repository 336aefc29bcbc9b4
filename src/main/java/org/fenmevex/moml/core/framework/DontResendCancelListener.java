/*
 * Sends the prepared don't-resend message when the resubmission dialog is cancelled, for example
 * with the back key.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;
import android.os.Message;

/**
 * A form resubmission dialog dismissed without an answer does not send the data again.
 */
public final class DontResendCancelListener implements DialogInterface.OnCancelListener {

	private final Message dontResend;

	public DontResendCancelListener(Message dontResend) {
		this.dontResend = dontResend;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dontResend.sendToTarget();
	}
}
