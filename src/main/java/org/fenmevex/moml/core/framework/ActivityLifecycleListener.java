/*
 * Lifecycle callback that pauses and resumes one MOMLUIWebView when the activity showing it pauses
 * or resumes. Once registered with the Application it receives events for every activity, so
 * isOwner filters by identity against the activity MOMLContextManager gives for the web view's
 * MOML view. The other callbacks are empty.
 */
package org.fenmevex.moml.core.framework;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;

/**
 * Pauses and resumes a web view with the activity that shows it; other activities are ignored.
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

	private final MOMLUIWebView webView;

	public ActivityLifecycleListener(MOMLUIWebView webView) {
		this.webView = webView;
	}

	private boolean isOwner(Activity activity) {
		// Looked up on each event rather than stored, so the match follows whichever activity
		// currently holds the view.
		return activity == MOMLContextManager.getInstance().getActivity(webView.getMomlContext().getMomlView());
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (isOwner(activity))
			webView.onResumeWebView();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (isOwner(activity))
			webView.onPauseWebView();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
