package org.fenmevex.moml.framework.pub.core;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Enhanced {@link Activity} using {@link MOMLView}.
 */
public class MOMLActivity extends Activity implements IMOMLBaseActivityProxy {

  /**
   * All lifecycle handling is delegated to this object, which calls back through the super*
   * methods to reach the Activity base behaviour.
   */
  private MOMLBaseActivity baseActivity = new MOMLBaseActivity(this, this);

  /**
   * Pass current {@link MOMLView} to the library framework.
   *
   * @param momlView The {@link MOMLView} for show the contents..
   */
  @Override
  public void setMomlView(MOMLView momlView) {
    baseActivity.setMomlView(momlView);
  }

  /**
   * Return current {@link MOMLView}
   * @return {@link MOMLView}
   */
  @Override
  public MOMLView getMomlView() {
    return baseActivity.getMomlView();
  }


  /**
   * Load application.
   *
   * @param url The url of application to load.
   */
  @Override
  public void loadApplication(String url) {
    baseActivity.loadApplication(url);
  }

  /**
   * Set handler for UI handling.
   *
   * @param handler For handling UI related events
   */
  @Override
  public void setHandler(final MOMLUIObjectHandler handler) {
    baseActivity.setHandler(handler);
  }

  /**
   * Request load url.
   *
   * @param url The url to load.
   */
  @Override
  public void loadUrl(String url) {
    baseActivity.loadUrl(url);
  }



  @Override
  public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
    baseActivity.registerActivityLifecycleCallbacks(callback);
  }
  @Override
  public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
    baseActivity.unregisterActivityLifecycleCallbacks(callback);
  }

  /**
   *
   * @see Activity#onCreate
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    baseActivity.onCreate(savedInstanceState);
  }


  /**
   *
   * @see Activity#dispatchTouchEvent
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return baseActivity.dispatchTouchEvent(ev);
  }

  /**
   *
   * @see Activity#onActivityResult
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    baseActivity.onActivityResult(requestCode, resultCode, data);
  }

  /**
   *
   * @see Activity#onDestroy
   */
  @Override
  protected void onDestroy() {
    baseActivity.onDestroy();
  }


  /**
   *
   * @see Activity#onKeyDown
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return baseActivity.onKeyDown(keyCode, event);
  }

  /**
   * Start new {@link Activity} to get some result data.
   * Extend a method of class {@link Activity}
   *
   * @param activityResultHandler Which will be processed the result.
   */
  @Override
  public void startActivityForResult(MOMLActivityResultHandler activityResultHandler,
                                     Intent intent, int requestCode) {
    baseActivity.startActivityForResult(activityResultHandler, intent, requestCode);
  }

  /**
   * The super* methods expose the Activity base versions so the delegate can call them without
   * recursing into the overrides in this class.
   */
  @Override
  public boolean superDispatchTouchEvent(MotionEvent e) {
    return super.dispatchTouchEvent(e);
  }

  @Override
  public void superOnActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void superOnCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void superOnDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean superOnKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void superOnPause() {
    super.onPause();
  }

  /**
   * Has an empty body, so no base behaviour runs for permission results.
   */
  @Override
  public void superOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

  }

  @Override
  public void superOnResume() {
    super.onResume();
  }

  @Override
  public void superStartActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onPause() {
    // The base onPause is reached only if the delegate calls superOnPause.
    baseActivity.onPause();
  }

  @Override
  protected void onResume() {
    // The base onResume is reached only if the delegate calls superOnResume.
    baseActivity.onResume();
  }
} // end MOMLActivity class
