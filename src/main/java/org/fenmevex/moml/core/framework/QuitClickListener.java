/*
 * The dialog is dismissed first, then the activity returned by MOMLBaseActivity.getActivity is
 * finished. The index of the pressed button is not checked, so any button that carries this
 * listener quits.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;

import org.fenmevex.moml.framework.pub.core.MOMLBaseActivity;

/**
 * The "yes" button of the quit dialog the back key opens on the last screen: it closes the
 * activity.
 */
public final class QuitClickListener implements DialogInterface.OnClickListener {
	private final MOMLBaseActivity baseActivity;

	public QuitClickListener(MOMLBaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		MOMLBaseActivity.getActivity(baseActivity).finish();
	}
}
