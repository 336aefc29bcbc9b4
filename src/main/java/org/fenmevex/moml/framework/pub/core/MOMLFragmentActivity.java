/*
 * Forwards touch, key, lifecycle, activity-result and permission events to a MOMLBaseActivity,
 * which is given this activity as its proxy. The delegate reaches the FragmentActivity
 * implementations through the matching superXxx methods, so whether and when the platform's
 * default handling runs is up to the delegate. Android requires super.onCreate, onResume, onPause
 * and onDestroy to be called, so the delegate must call the matching superOn methods or the
 * platform throws SuperNotCalledException.
 */
package org.fenmevex.moml.framework.pub.core;

import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class MOMLFragmentActivity extends FragmentActivity implements IMOMLBaseActivityProxy {

	public MOMLFragmentActivity() {
		// Created in the constructor so the delegate exists before the first lifecycle callback
		// arrives. This activity is passed for both arguments.
		this.baseActivity = new MOMLBaseActivity(this, this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return this.baseActivity.dispatchTouchEvent(ev);
	}

	@Override
	public boolean superDispatchTouchEvent(MotionEvent ev) {
		// Gives the delegate the default dispatch to the view hierarchy, so it can consume a touch
		// event or pass it on.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public MOMLView getMomlView() {
		return this.baseActivity.getMomlView();
	}

	@Override
	public void loadApplication(String source) {
		this.baseActivity.loadApplication(source);
	}

	@Override
	public void loadUrl(String url) {
		this.baseActivity.loadUrl(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.baseActivity.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void superOnActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate is not called here; it runs only when the delegate calls superOnCreate.
		this.baseActivity.onCreate(savedInstanceState);
	}
	
	@Override
	public void superOnCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		this.baseActivity.onDestroy();
	}
	
	@Override
	public void superOnDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return this.baseActivity.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean superOnKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		this.baseActivity.onPause();
	}
	
	@Override
	public void superOnPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		this.baseActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void superOnRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	}

	@Override
	protected void onResume() {
		this.baseActivity.onResume();
	}
	
	@Override
	public void superOnResume() {
		super.onResume();
	}

	@Override
	public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
		// Callbacks are handed to the delegate, not to the activity's own registration.
		this.baseActivity.registerActivityLifecycleCallbacks(callback);
	}
	
	@Override
	public void setHandler(MOMLUIObjectHandler handler) {
		this.baseActivity.setHandler(handler);
	}

	@Override
	public void setMomlView(MOMLView momlView) {
		this.baseActivity.setMomlView(momlView);
	}

	@Override
	public void startActivityForResult(MOMLActivityResultHandler handler, Intent intent, int requestCode) {
		// The overload that takes a handler goes to the delegate, which starts the activity
		// through superStartActivityForResult. The results come back through onActivityResult.
		this.baseActivity.startActivityForResult(handler, intent, requestCode);
	}
	
	@Override
	public void superStartActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
		this.baseActivity.unregisterActivityLifecycleCallbacks(callback);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// member variables
	////////////////////////////////////////////////////////////////////////////

	private MOMLBaseActivity baseActivity;
}
