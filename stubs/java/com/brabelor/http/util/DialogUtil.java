// Stand-in for the offerwall SDK's DialogUtil: a yes/no dialog with the given message.
package com.brabelor.http.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
	private final Context context;

	private DialogUtil(Context context) {
		this.context = context;
	}

	public static DialogUtil getInsance(Context context) {
		return new DialogUtil(context);
	}

	public void showMessageConfirm(String message, DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, ok)
				.setNegativeButton(android.R.string.cancel, cancel)
				.show();
	}
}
