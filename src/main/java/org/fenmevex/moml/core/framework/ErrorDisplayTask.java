/*
 * Reports only the first queued error of an ErrorReporter. It shows the error as a modal dialog on
 * the view's activity, or logs it as a warning when no dialog can be shown.
 */
package org.fenmevex.moml.core.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the reporter's pending error in a dialog; its button (ErrorDialogListener) clears the
 * error so the next one can be reported. Without a live activity to show it in, the error is
 * only logged and cleared at once.
 */
final class ErrorDisplayTask implements Runnable {
	final ErrorReporter reporter;

	ErrorDisplayTask(ErrorReporter reporter) {
		this.reporter = reporter;
	}

	@Override
	public void run() {
		if (reporter.errors.isEmpty()) {
			return;
		}
		MOMLError error = (MOMLError) reporter.errors.get(0);
		String detail = error.getErrorDetail() != null ? error.getErrorDetail() : "";

		Context context = reporter.momlContext.getMomlView().getContext();
		// A finishing activity or a context that is no activity cannot host a dialog, so both
		// cases go straight to the log.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			try {
				new AlertDialog.Builder(context)
						.setTitle(error.getErrorDesc())
						.setMessage("[" + error.getErrorCode() + "]\n" + detail)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new ErrorDialogListener(this))
						.show();
				return;
			} catch (RuntimeException e) {
				// the window is gone; fall through and only log
			}
		}
		Log2.warn(reporter.logTag, error.getErrorCode() + ": " + error.getErrorDesc() + " " + detail);
		// Clears every queued error, not just the one shown.
		reporter.errors.clear();
	}
}
