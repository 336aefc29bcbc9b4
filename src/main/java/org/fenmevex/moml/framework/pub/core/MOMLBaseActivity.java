/*
 * Acts as a delegate that an Activity hands its lifecycle, key, touch, permission and result
 * callbacks to, calling back into the proxy's super methods and driving a lazily created MOMLView.
 * getMomlView builds the view, sets it as content and registers it with MOMLContextManager, and
 * later callbacks look up the view's context through that manager. onPause and onResume toggle the
 * view's activation and user-leave hint, sync or stop cookie syncing, and pass the events on to
 * locally registered lifecycle callbacks. While the keyguard blocks input, activation waits for
 * UnLockReceiver to see the user present. The back key can raise a quit dialog when the activity
 * is alone in its task.
 */
package org.fenmevex.moml.framework.pub.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.fenmevex.moml.core.framework.CookieHelper;
import org.fenmevex.moml.core.framework.QuitClickListener;

public class MOMLBaseActivity {

	private IMOMLBaseActivityProxy proxy;
	private Activity activity;
	MOMLView momlView;
	private MOMLActivityResultHandler resultHandler;
	UnLockReceiver unLockReceiver;
	/**
	 * Set true on every pause that has a view, and cleared on resume or unlock, with each change
	 * passed to the view.
	 */
	boolean userLeaveHinted = false;

	public MOMLBaseActivity(IMOMLBaseActivityProxy p_proxy, Activity p_activity) {
		proxy = p_proxy;
		activity = p_activity;
	}

	/**
	 * Holds ActivityLifecycleCallbacks, and every access is guarded by synchronizing on the list
	 * itself.
	 */
	private ArrayList lifecycleCallbacks = new ArrayList();

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void dispatchActivityResumed(Activity p_act) {
		// Iterating a copy means a callback that registers or unregisters during dispatch does not
		// change the current pass.
		Object sa[] = snapshotCallbacks();
		if (sa != null) {
			for (int i = 0; i < sa.length; i++) {
				((Application.ActivityLifecycleCallbacks)sa[i]).onActivityResumed(p_act);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Object[] snapshotCallbacks() {
		// Returns null rather than an empty array when nothing is registered, so callers check for
		// null.
		Object sa[] = null;
		synchronized (lifecycleCallbacks) {
			if (lifecycleCallbacks.size() > 0) {
				sa = lifecycleCallbacks.toArray();
			}
		}
		return sa;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void dispatchActivityPaused(Activity p_act) {
		Object sa[] = snapshotCallbacks();
		if (sa != null) {
			for (int i = 0; i < sa.length; i++) {
				((Application.ActivityLifecycleCallbacks)sa[i]).onActivityPaused(p_act);
			}
		}
	}

	public boolean dispatchTouchEvent(MotionEvent p_event) {
		// The super dispatch runs first and its result is returned unchanged, so the keyboard
		// handling below only adds a side effect.
		boolean result = proxy.superDispatchTouchEvent(p_event);
		
		if (momlView != null) {
			MOMLContext c = MOMLContextManager.getInstance().findMomlContext(momlView);
			View v = c.getUIManager().getFocusedView();
			
			if (v != null && (v instanceof EditText)) {
				int[] locations = new int[2];
				v.getLocationOnScreen(locations);
				// Converts raw screen coordinates to the focused field's local ones; for example,
				// a field at (100,200) sized 300x50 and a touch at (450,220) give x=350 > 300, so
				// the keyboard is hidden.
				float x = p_event.getRawX() - locations[0];
				float y = p_event.getRawY() - locations[1];
				
				// A touch inside the field's bounds leaves the soft keyboard up.
				if (!(x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight())) {
				} else {
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}

		return result;
	}

	public MOMLView getMomlView() {
		// The first call creates the view, makes it the content and registers it through
		// setMomlView, and later calls return that same view.
		if (momlView == null) {
			MOMLView v = new MOMLView(activity);
			activity.setContentView(v);
			setMomlView(v);
		}
		return momlView;
	}

	public void loadApplication(String p_url) {
		MOMLView v = getMomlView();

		if (v != null) {
			v.loadApplication(p_url);
		}
	}

	public void loadUrl(String p_url) {
		MOMLView v = getMomlView();

		if (v != null) {
			v.loadUrl(p_url);
		}
	}

	public void onActivityResult(int p_req, int p_res, Intent p_i) {
		// The handler is one-shot: it is cleared after the first result arrives.
		if (resultHandler != null) {
			resultHandler.onActivityResult(p_req, p_res, p_i);
			resultHandler = null;
		}
		// Super runs whether or not a handler took the result.
		proxy.superOnActivityResult(p_req, p_res, p_i);
	}

	public void onCreate(Bundle p_savedInstanceState) {
		proxy.superOnCreate(p_savedInstanceState);
	}

	public void onDestroy() {
		proxy.superOnDestroy();
		if (momlView != null) {
			// Super's destroy runs before the view's context is marked destroyed.
			MOMLContextManager.getInstance().setDestroyedContext(MOMLContextManager.getInstance().findMomlContext(momlView));
		}
	}

	public boolean onKeyDown(int p_keyCode, KeyEvent p_event) {
		if (momlView != null) {
			// The key is consumed if the view relays it, or if it is a back-key down and
			// confirmQuit returns true; confirmQuit is only evaluated when the view did not handle
			// the key.
			if (!momlView.relayKeyEvent(p_keyCode, p_event) && !(p_keyCode == KeyEvent.KEYCODE_BACK && p_event.getAction() == KeyEvent.ACTION_DOWN && confirmQuit())) {
				return proxy.superOnKeyDown(p_keyCode, p_event);
			} else {
				return true;
			}
		} else {
			return proxy.superOnKeyDown(p_keyCode, p_event);
		}
	}

	/**
	 * showDialog becomes false only when the current task is not this activity alone; on every
	 * other path, exceptions included, the finally block shows the dialog, while the return value
	 * is true only for the single-activity case or an exception.
	 */
	private boolean confirmQuit() {
		boolean showDialog = true;
		
		try {
			ActivityManager am = (ActivityManager)momlView.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			// Only the first entry is examined, which getRunningTasks orders as the most recent
			// task.
			List<RunningTaskInfo> ar = am.getRunningTasks(10);
			
			if (ar != null) {
				RunningTaskInfo rti = ar.get(0);
				
				if (rti != null) {
					// True only when the task holds one activity and its top class matches the
					// class of the view's context.
					boolean show = (rti.numActivities == 1 && rti.topActivity.getClassName().equals(momlView.getContext().getClass().getName()));

					if (!show) {
						// another activity remains in the task: no quit dialog
						showDialog = false;
						return false;
					}
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			// Any failure here, such as get(0) on an empty list, returns true and still shows the
			// dialog.
			return true;
		} finally {
			if (showDialog) {
				// These English defaults stay in place for any resource lookup that fails.
				String title = "Quit";
				String message = "Do you want to quit?";
				String yesLabel = "yes";
				String noLabel = "no";
				
				try {
					String quitTitle = "org_fenmevex_moml_framework_quit_title";
					String quitMsg = "org_fenmevex_moml_framework_quit_msg";
					String quitYes = "org_fenmevex_moml_framework_quit_yes";
					String quitNo = "org_fenmevex_moml_framework_quit_no";
					
					Resources resource = activity.getResources();
					// getIdentifier yields 0 for an unknown name, and getString(0) throws
					// NotFoundException; if only the message is missing, the title comes out
					// localized while the message and both labels keep their defaults, because the
					// throw skips the rest.
					title = resource.getString(resource.getIdentifier(quitTitle, "string", activity.getPackageName()));
					message = resource.getString(resource.getIdentifier(quitMsg, "string", activity.getPackageName()));
					yesLabel = resource.getString(resource.getIdentifier(quitYes, "string", activity.getPackageName()));
					noLabel = resource.getString(resource.getIdentifier(quitNo, "string", activity.getPackageName()));
				} catch (NotFoundException nfe) {
					nfe.printStackTrace();
				}

				// The positive button hands this delegate to QuitClickListener, and a null
				// negative listener just dismisses the dialog.
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(yesLabel, new QuitClickListener(this)).setNegativeButton(noLabel, null).show();
			}
		}
	}

	public void onPause() {
		if (momlView == null) {
			proxy.superOnPause();
		} else {
			// The pause order is hint, deactivate, drop the unlock receiver, sync cookies, super,
			// then lifecycle callbacks.
			userLeaveHinted = true;
			momlView.userLeaveHint(userLeaveHinted);
			momlView.onActivate(false);

			if (unLockReceiver != null) {
				// The receiver exists only if onResume registered it under the keyguard, so it is
				// not left registered across a pause.
				activity.unregisterReceiver(unLockReceiver);
				unLockReceiver = null;
			}
			
			// Cookies are synced before the activity pauses; onResume calls stopSync on the same
			// helper.
			CookieHelper ch = CookieHelper.getInstance(MOMLContextManager.getInstance().findMomlContext(momlView));
			ch.syncCookies();

			proxy.superOnPause();
			dispatchActivityPaused(activity);
		}
	}

	public void onRequestPermissionsResult(int p_requestCode, String p_permissions[], int[] p_grantResults) {
		// Permission results go to the view context's permission manager, without the permission
		// names, before super sees them.
		MOMLContextManager.getInstance().findMomlContext(momlView).getPermissionManager().onRequestPermissionsResult(p_requestCode, p_grantResults);
		proxy.superOnRequestPermissionsResult(p_requestCode, p_permissions, p_grantResults);
	}

	public void onResume() {
		if (momlView == null) {
			proxy.superOnResume();
		} else {
			KeyguardManager km = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);

			// Under the keyguard the view is not activated yet, and the null check avoids
			// registering a second receiver on repeated resumes.
			if (km.inKeyguardRestrictedInputMode()) {
				if (unLockReceiver == null) {
					IntentFilter filter = new IntentFilter();
					filter.addAction(Intent.ACTION_USER_PRESENT);
					unLockReceiver = new UnLockReceiver(this);
					activity.registerReceiver(unLockReceiver, filter);
				}				
			} else {
				if (userLeaveHinted) {
					userLeaveHinted = false;
					momlView.userLeaveHint(userLeaveHinted);
				}
				momlView.onActivate(true);
			}

			CookieHelper ch = CookieHelper.getInstance(MOMLContextManager.getInstance().findMomlContext(momlView));
			// stopSync runs on every resume with a view, whichever keyguard branch was taken.
			ch.stopSync();

			proxy.superOnResume();
			dispatchActivityResumed(activity);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void registerActivityLifecycleCallbacks(android.app.Application.ActivityLifecycleCallbacks p_cb) {
		synchronized (lifecycleCallbacks) {
			lifecycleCallbacks.add(p_cb);
		}
	}

	public void setHandler(final MOMLUIObjectHandler p_handler) {
		MOMLView v = getMomlView();

		if (v != null) {
			v.getRoot().setHandler(p_handler);
		}
	}

	public void setMomlView(MOMLView p_v) {
		MOMLView old = momlView;
		// Unregisters the current view (null on the first call) before the new one is registered
		// with the activity.
		MOMLContextManager.getInstance().unregisterActivity(momlView);
		momlView = p_v;
		MOMLContextManager.getInstance().registerActivity(momlView, activity);
	}

	public void startActivityForResult(MOMLActivityResultHandler p_resultHandler, Intent p_intent, int p_requestCode) {
		// Overwrites any earlier pending handler, so only the latest request's result reaches a
		// handler.
		resultHandler = p_resultHandler;
		proxy.superStartActivityForResult(p_intent, p_requestCode);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void unregisterActivityLifecycleCallbacks(android.app.Application.ActivityLifecycleCallbacks p_cb) {
		synchronized (lifecycleCallbacks) {
			lifecycleCallbacks.remove(p_cb);
		}
	}

	/**
	 * Lets UnLockReceiver reach the wrapped Activity in order to unregister itself.
	 */
	public static Activity getActivity(MOMLBaseActivity momlBaseActivity) {
		return momlBaseActivity.activity;
	}

	public static class UnLockReceiver extends BroadcastReceiver {

		private MOMLBaseActivity activity;

		public UnLockReceiver(MOMLBaseActivity p_activity) {
			super();
			activity = p_activity;
		}

		@Override
		public void onReceive(Context p_context, Intent p_intent) {
			// Other actions are ignored.
			if (p_intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				// Mirrors the non-keyguard branch of onResume.
				if (activity.userLeaveHinted) {
					activity.userLeaveHinted = false;
					activity.momlView.userLeaveHint(activity.userLeaveHinted);
				}

				activity.momlView.onActivate(true);

				// Unregisters itself so that only the first unlock after a resume activates the
				// view.
				if (activity.unLockReceiver != null) {
					MOMLBaseActivity.getActivity(activity).unregisterReceiver(activity.unLockReceiver);
					activity.unLockReceiver = null;
				}
			}
		}
	}
}
