/*
 * Routes an activity result back to appLauncher. The handler keeps the launcher and its Exec, and
 * passes the codes and intent on along with the launcher's MOML context, which is fetched only
 * when the result arrives.
 */
package org.fenmevex.moml.core.framework;

import android.content.Intent;

import org.fenmevex.moml.framework.pub.core.MOMLActivityResultHandler;
import org.fenmevex.moml.framework.pub.object.appLauncher.AppLauncher;
import org.fenmevex.moml.framework.pub.object.appLauncher.Exec;

/**
 * Takes the result of an activity appLauncher.exec started and hands it to the Exec, which fires
 * the launcher's onComplete event.
 */
public final class ExecResultListener extends MOMLActivityResultHandler {
	private final AppLauncher launcher;
	private final Exec exec;

	public ExecResultListener(AppLauncher launcher, Exec exec) {
		this.launcher = launcher;
		this.exec = exec;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		exec.onActivityResult(launcher.getMomlContext(), launcher, requestCode, resultCode, intent);
	}
}
