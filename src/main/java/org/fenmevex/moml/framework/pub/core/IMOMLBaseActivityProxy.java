/*
 * Declares only. The first group ties the activity to MOML: its view, loading an application or a
 * URL, the object handler, lifecycle callback registration and handler-routed activity starts.
 * Each super* method has the same arguments and result as the Activity method of the same name, so
 * a delegate can run that base step.
 */
package org.fenmevex.moml.framework.pub.core;

import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * An activity that shows a {@link MOMLView} and hands its lifecycle to a
 * {@link MOMLBaseActivity}: the MOML side of the activity (view, application, handler, results
 * for the framework's own requests) and the super* methods through which the delegate reaches
 * the activity's base behaviour without coming back into the activity's overrides.
 */
public interface IMOMLBaseActivityProxy {

	void setMomlView(MOMLView momlView);

	MOMLView getMomlView();

	void loadApplication(String url);

	void loadUrl(String url);

	void setHandler(MOMLUIObjectHandler handler);

	void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback);

	void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback);

	/**
	 * Starts an activity whose result goes to the handler (one request at a time).
	 */
	void startActivityForResult(MOMLActivityResultHandler handler, Intent intent, int requestCode);

	boolean superDispatchTouchEvent(MotionEvent event);

	void superOnActivityResult(int requestCode, int resultCode, Intent data);

	void superOnCreate(Bundle savedInstanceState);

	void superOnDestroy();

	boolean superOnKeyDown(int keyCode, KeyEvent event);

	void superOnPause();

	void superOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	void superOnResume();

	/**
	 * The plain start without a result handler, unlike startActivityForResult above.
	 */
	void superStartActivityForResult(Intent intent, int requestCode);
}
