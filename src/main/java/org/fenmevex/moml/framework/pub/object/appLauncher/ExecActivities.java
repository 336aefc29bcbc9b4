/*
 * Holds the fixed Intent given at construction and returns that same instance from every getIntent
 * call, with the base result parameters unchanged.
 */
package org.fenmevex.moml.framework.pub.object.appLauncher;

import android.content.Intent;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class ExecActivities extends Exec {

	private Intent intent = null;

	public ExecActivities(MOMLContext momlContext, String type, Intent intent) {
		super(momlContext, type);
		this.intent = intent;
	}

	@Override
	public Intent getIntent() {
		return intent;
	}
}
