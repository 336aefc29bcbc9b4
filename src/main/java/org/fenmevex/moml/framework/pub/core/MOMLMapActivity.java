/*
 * Works as a MapActivity that hands lifecycle, touch, key and activity-result handling to a
 * MOMLBaseActivity, built with this object as both activity and proxy. The delegate reaches
 * MapActivity's own behaviour through the super-prefixed methods, and onDestroy also releases the
 * map views tied to this activity.
 */
package org.fenmevex.moml.framework.pub.core;

import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.android.maps.MapActivity;

import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView;

public class MOMLMapActivity extends MapActivity implements IMOMLBaseActivityProxy {
	
	private MOMLBaseActivity baseActivity;
	
	public MOMLMapActivity() {
		// Created in the constructor, so it already exists by the time the first lifecycle
		// callback forwards to it.
		baseActivity = new MOMLBaseActivity(this, this);
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		return baseActivity.dispatchTouchEvent(ev);
	}

	public MOMLView getMomlView() {
		return baseActivity.getMomlView();
	}

	/**
	 * MapActivity requires this; returning false reports that no route information is displayed.
	 */
	protected boolean isRouteDisplayed() {

		return false;
	}

	public void loadApplication(String appPath) {
		baseActivity.loadApplication(appPath);
	}
	
	public void loadUrl(String appName) {
		baseActivity.loadUrl(appName);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		baseActivity.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		baseActivity.onCreate(savedInstanceState);
	}
	
	@Override
    protected void onDestroy() {
		baseActivity.onDestroy();
		// Map views are released only after the delegate has finished its own onDestroy.
		MOMLUIMapView.releaseMapView(this);
	}	

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return baseActivity.onKeyDown(keyCode, event);
	}	
	
	@Override
    protected void onPause() {
		baseActivity.onPause();
	}	
	
	@Override
    protected void onResume() {
		baseActivity.onResume();
	}

	public void registerActivityLifecycleCallbacks(
			ActivityLifecycleCallbacks callback) {
		baseActivity.registerActivityLifecycleCallbacks(callback);
	}

	public void setHandler(MOMLUIObjectHandler momlHandler) {
		baseActivity.setHandler(momlHandler);
	}

	public void setMomlView(MOMLView view) {
		baseActivity.setMomlView(view);
	}

	@Override
	public void startActivityForResult(MOMLActivityResultHandler resultHandler, Intent intent, int requestCode) {
		baseActivity.startActivityForResult(resultHandler, intent, requestCode);
	}

	/**
	 * These methods call the MapActivity implementations directly; the overrides above forward to
	 * baseActivity, so the delegate uses these instead of calling back into the overrides.
	 */
	public boolean superDispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	public void superOnActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void superOnCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void superOnDestroy() {
		super.onDestroy();
	}

	public boolean superOnKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}	

	public void superOnPause() {
		super.onPause();
	}

	public void superOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void superOnResume() {
		super.onResume();
	}

	public void superStartActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
		baseActivity.unregisterActivityLifecycleCallbacks(callback);
	}	
	
}
