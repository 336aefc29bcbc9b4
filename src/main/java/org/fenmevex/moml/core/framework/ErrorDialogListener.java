/*
 * Dialog button handler that empties the reporter's pending error list before dismissing, which
 * lets ErrorReporter.reportError accept a new error again.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;

final class ErrorDialogListener implements DialogInterface.OnClickListener {
private ErrorDisplayTask owner;

ErrorDialogListener(final ErrorDisplayTask owner) {
  this.owner = owner;
}

@Override
public final void onClick(final DialogInterface dialog, final int which) {
  owner.reporter.errors.clear();
  dialog.dismiss();
}
}
