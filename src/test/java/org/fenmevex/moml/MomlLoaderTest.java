/*
 * Shared Robolectric helpers and the page loader tests. Other test classes import these helpers
 * statically to build a 480x800 MOMLView, turn a test resource into a storage: URL, wait for a
 * control parsed on the loader's thread, grant permissions and measure a control's bounds. The
 * tests load application and page files and check scaling, theme defaults, language strings,
 * conditional layouts and error reporting.
 */
package org.fenmevex.moml;

import android.app.Activity;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MomlLoaderTest {

	/** A MOMLView of 480x800 in an activity, as an app's screen holds it. */
	static MOMLView newView() {
		// setup() takes the activity through create, start and resume, so the view below is
		// attached to a live window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MOMLView view = new MOMLView(activity);
		activity.setContentView(view, new ViewGroup.LayoutParams(480, 800));
		// Idling runs the layout pass, so the view has its 480x800 size before any page loads.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** storage: url of a test MOML file. */
	static String url(String name) throws Exception {
		// The storage: scheme is followed by the resource's absolute file path under /moml/ on the
		// test classpath.
		return "storage:" + new File(MomlLoaderTest.class.getResource("/moml/" + name).toURI()).getPath();
	}

	/** The page is parsed on its own thread and drawn on the main looper. */
	static MOMLUIFrameLayout waitFor(MOMLView view, String id) throws Exception {
		// Polls up to 100 times, 20 ms apart (about 2 s), idling the main looper each time so
		// parsed controls get drawn. A final idle and assertNotNull follow, so a control that
		// never appears fails with its id.
		for (int i = 0; i < 100 && view.findUIObject(id) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		MOMLUIObject object = view.findUIObject(id);
		assertNotNull(id, object);
		return (MOMLUIFrameLayout) object.getFrameLayout();
	}

	/** Permissions the platform knows, and that the user has granted. */
	static void grant(String... names) {
		// Each name is first registered as a PermissionInfo so the package manager knows it; the
		// names are then granted together.
		for (String name : names) {
			PermissionInfo info = new PermissionInfo();
			info.name = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
	}

	static void settle() throws Exception {
		// 25 rounds of 20 ms, about half a second, of sleeping and idling. This lets work on other
		// threads finish and post back to the main looper.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Left, top, width and height in the MOMLView. */
	static int[] bounds(MOMLView view, MOMLUIFrameLayout f) {
		int[] origin = new int[2];
		int[] loc = new int[2];
		view.getLocationInWindow(origin);
		f.getLocationInWindow(loc);
		// The control's window location minus the MOMLView's gives its place inside the view.
		return new int[] { loc[0] - origin[0], loc[1] - origin[1], f.getWidth(), f.getHeight() };
	}

	@Test
	public void loadApplicationDrawsStartPageAtDesignScale() throws Exception {
		MOMLView view = newView();
		view.loadApplication(url("loader/info.xml"));
		MOMLUIFrameLayout inner = waitFor(view, "root.page.inner");
		// the page is designed for 240x400 and shown on 480x800
		assertArrayEquals(new int[] { 0, 0, 480, 200 }, bounds(view, waitFor(view, "root.top")));
		assertArrayEquals(new int[] { 0, 200, 480, 600 }, bounds(view, waitFor(view, "root.page")));
		// Worked example: at scale 2, design bounds of 10,120 and 100x50 become 20,240 and
		// 200x100.
		assertArrayEquals(new int[] { 20, 240, 200, 100 }, bounds(view, inner));
		MOMLContext context = MOMLContextManager.getInstance().findMomlContext(view);
		assertEquals("loader", context.getApplicationInfo().getAppName());
	}

	@Test
	public void colourImageValueIsPaintedNotLoadedAsAFile() throws Exception {
		MOMLView view = newView();
		view.loadApplication(url("loader/info.xml"));
		BaseControl top = (BaseControl) waitFor(view, "root.top");
		// Settling gives the image value time to be applied before the background is read.
		settle();
		assertEquals(0xff3a3a3a, ((ColorDrawable) top.getImgView().getBackground()).getColor());
		// No error dialog means the colour value was not tried as a file path.
		assertNull("error dialog", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onlyActiveUiLayoutsAreDrawn() throws Exception {
		MOMLView view = newView();
		view.loadApplication(url("loader/info.xml"));
		waitFor(view, "root.top");
		assertNull("UILAYOUT for another os", view.findUIObject("root.ios"));
		assertNull("UILAYOUT whose condition is false", view.findUIObject("root.off"));
	}

	@Test
	public void missingStartLoadsNoPage() throws Exception {
		MOMLView view = newView();
		view.loadApplication(url("loader/nostart.xml"));
		settle();
		MOMLContext context = MOMLContextManager.getInstance().findMomlContext(view);
		assertEquals("nostart", context.getApplicationInfo().getAppName());
		// Without a start page, the application's info is still read, but the root container gets
		// no child views.
		assertEquals(0, view.getRootContainer().childViews.size());
	}

	@Test
	public void stringOutsideAStringListIsReportedAndThePageStillLoads() throws Exception {
		MOMLView view = newView();
		view.loadUrl(url("loader/strings.xml"));
		waitFor(view, "root.w");
		String error = ScriptObjectsTest.shownError();
		// The validation error is shown, and root.w still loads.
		assertTrue(error, error.startsWith("[xml.validation]"));
	}

	@Test
	public void themeGivesDefaultsAndStringsFollowTheLanguage() throws Exception {
		MOMLView view = newView();
		view.loadApplication(url("loader/info.xml"));
		// THEME for every WINDOW, and the one for themeId "wide"
		assertArrayEquals(new int[] { 0, 0, 40, 40 }, bounds(view, waitFor(view, "root.themed")));
		assertArrayEquals(new int[] { 0, 0, 400, 20 }, bounds(view, waitFor(view, "root.styled")));
		// The language map gives the English text for the key "hello".
		assertEquals("Hello, en", view.getRootContainer().getLangResMap().get("hello"));
	}
}
