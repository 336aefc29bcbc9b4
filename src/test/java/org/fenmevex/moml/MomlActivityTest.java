/*
 * Robolectric tests of MOMLActivity. A PageActivity loads the device test application from the url
 * in its intent, and start waits until its root.box is drawn. Tests check that the view is the
 * activity's content, that the back key on the last screen asks before finishing, and that script
 * functions can start other activities and receive their results. run and userVariable reach the
 * page scripts as in the map tests and are package-visible for reuse.
 */
package org.fenmevex.moml;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLActivity;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MomlActivityTest {

	/** An activity of the framework showing the application its intent names. */
	public static class PageActivity extends MOMLActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// loadApplication is given the application's info file rather than a single page, so
			// afterwards a MOMLContext with the app's name exists for the view.
			loadApplication(getIntent().getStringExtra("url"));
		}
	}

	/** A PageActivity showing moml/device, with its page drawn. */
	static PageActivity start() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class)
				.putExtra("url", url("device/info.xml"));
		// setup runs create, start and resume, so loading has begun by the time waitFor polls.
		PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
		waitFor(activity.getMomlView(), "root.box");
		return activity;
	}

	static String run(Activity activity, String function, Object... args) {
		return MOMLHelper.runFunction(((MOMLActivity) activity).getMomlView().getRoot(), "function.root." + function, args);
	}

	static String userVariable(Activity activity, String name) {
		return ((MOMLActivity) activity).getMomlView().getRoot().runScript("userVariable." + name);
	}

	@Test
	public void activityLoadsApplicationIntoItsOwnView() throws Exception {
		PageActivity activity = start();
		MOMLView view = activity.getMomlView();
		// The MOMLView is the first child of the content frame, and the context manager maps it
		// back to both its context and this activity.
		assertSame(view, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		MOMLContext context = MOMLContextManager.getInstance().findMomlContext(view);
		assertEquals("device", context.getApplicationInfo().getAppName());
		assertSame(activity, MOMLContextManager.getInstance().getActivity(view));
	}

	@Test
	public void backKeyOnTheLastScreenAsksToQuitAndYesFinishes() throws Exception {
		PageActivity activity = start();
		// onKeyDown returns true: the key is consumed and a dialog is shown instead of the
		// activity finishing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("quit dialog", dialog);
		assertFalse(activity.isFinishing());
		// Clicking the positive button and then idling the looper finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appLauncherStartsActivityAndPassesItsResultToTheScript() throws Exception {
		PageActivity activity = start();
		run(activity, "pickImage");
		// pickImage starts an activity for a result: a chooser wrapping a GET_CONTENT intent.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

		// receiveResult returns the result to the activity; the file uri reaches the script
		// rewritten as storage:/photos/a.jpg, after the word the script puts in front.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("file:///photos/a.jpg")));
		assertEquals("albums storage:/photos/a.jpg", userVariable(activity, "launched"));

		// openMap returns true after it has started a plain VIEW intent with a geo: uri.
		assertEquals("true", run(activity, "openMap"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("geo:37.5,127.25", view.getDataString());
	}
}
