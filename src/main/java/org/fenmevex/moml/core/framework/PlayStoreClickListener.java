/*
 * Dialog listener that keeps the launcher, call context and package name given at construction and
 * passes them unchanged to AppLauncher.openPlayStore on a click. The dialog and the index of the
 * pressed button are not looked at, so every button that carries this listener opens the store.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.object.appLauncher.AppLauncher;

/**
 * "Go to Play Store" of the dialog appLauncher.openUri shows when no installed application takes
 * a URI: opens the store page of the package that would.
 */
public final class PlayStoreClickListener implements DialogInterface.OnClickListener {
	private final AppLauncher launcher;
	private final CallContext callContext;
	private final String packageName;

	public PlayStoreClickListener(AppLauncher launcher, CallContext callContext, String packageName) {
		this.launcher = launcher;
		this.callContext = callContext;
		this.packageName = packageName;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppLauncher.openPlayStore(launcher, callContext, packageName);
	}
}
