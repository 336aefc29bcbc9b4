/*
 * Starts MainActivity under Robolectric against the server the app is configured for, and follows
 * where it leads. Without a network it shows an error dialog, and when the installed versionCode
 * is too low it shows an update dialog. Otherwise it goes to sign-up or login, depending on
 * whether the device's user is already known. awaitStarted and awaitDialog poll the main looper
 * because the app's network tasks finish on other threads and post back. signUp chains start, the
 * form and the save button, and the login tests run it first so that the server knows the user.
 */
package com.rennovan.lip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.rennovan.lip.activity.HomeActivity;
import com.rennovan.lip.activity.LoginActivity;
import com.rennovan.lip.activity.UserActivity;
import com.rennovan.lip.activity.Yk1;
import com.rennovan.lip.activity.Yk2;
import com.rennovan.lip.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as the host runs it: MainActivity checks the version and the user on the server
 * stand-in, then sign-up, login and the terms screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * The application Robolectric built for this test; the tests change its package info and its
	 * preferences directly.
	 */
	private final TalkApplication app = (TalkApplication) RuntimeEnvironment.getApplication();

	/** Runs the main looper until the activity starts another one (the network tasks post back to it). */
	static Intent awaitStarted(Activity activity) throws InterruptedException {
		// Allows up to 500 rounds of idle plus a 20 ms sleep, about ten seconds, before failing;
		// each round drains what background tasks have posted so far and then checks for a started
		// activity.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		// fail throws an AssertionError, so the null return below is never reached.
		fail("nothing started");
		return null;
	}

	/** The latest dialog other than the loading one. */
	static AlertDialog awaitDialog() throws InterruptedException {
		// Keeps polling while there is no dialog or the latest one is a ProgressDialog, so a
		// loading indicator shown during the checks is skipped. After about ten seconds it takes
		// whatever is latest, and the assert fails if nothing is there.
		for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	private Intent start() throws InterruptedException {
		// setup runs create, start and resume, and MainActivity begins its version and user checks
		// during that sequence.
		return awaitStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	private Intent signUp() throws InterruptedException {
		Intent toUser = start();
		UserActivity user = Robolectric.buildActivity(UserActivity.class, toUser).setup().get();
		((EditText) user.findViewById(R.id.user_name)).setText("철수");
		((EditText) user.findViewById(R.id.user_mail)).setText("chul@example.com");
		((EditText) user.findViewById(R.id.user_pass)).setText("pw1");
		((EditText) user.findViewById(R.id.user_write_str)).setText("안녕하세요");
		((Spinner) user.findViewById(R.id.user_age)).setSelection(2);
		((Spinner) user.findViewById(R.id.user_area)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// untouched, the sex shown is the one sent (여)
		assertEquals(R.id.W, ((RadioGroup) user.findViewById(R.id.user_sex)).getCheckedRadioButtonId());
		((CheckBox) user.findViewById(R.id.check_yk1)).setChecked(true);
		((CheckBox) user.findViewById(R.id.check_yk2)).setChecked(true);
		// Both terms boxes are checked before saving; unknownDeviceSignsUpAndOpensHome shows that
		// an empty form stops at the nickname toast instead of moving on.
		user.findViewById(R.id.user_save_btn).performClick();
		return awaitStarted(user);
	}

	@Test
	public void noNetworkShowsTheErrorDialog() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, MainActivity shows the connection error dialog instead of going
		// on to contact the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("네트워크연결오류", shadowOf(awaitDialog()).getTitle().toString());
	}

	@Test
	public void newerServerVersionShowsTheUpdateDialog() throws Exception {
		// A versionCode of 0 is below what the server reports, which brings up the update dialog;
		// in the next test, 2 counts as new enough and startup continues to UserActivity.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("최신버전으로업데이트하세요!!", shadowOf(awaitDialog()).getMessage().toString());
	}

	@Test
	public void installedVersionNewerThanTheServersStarts() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		assertEquals(UserActivity.class.getName(), start().getComponent().getClassName());
	}

	@Test
	public void unknownDeviceSignsUpAndOpensHome() throws Exception {
		Intent toUser = start();
		assertEquals(UserActivity.class.getName(), toUser.getComponent().getClassName());

		UserActivity user = Robolectric.buildActivity(UserActivity.class, toUser).setup().get();
		// Saving the empty form must only show the nickname toast and start nothing.
		user.findViewById(R.id.user_save_btn).performClick();
		assertEquals("닉네임을 입력 하세요", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(user).getNextStartedActivity());

		assertEquals(HomeActivity.class.getName(), signUp().getComponent().getClassName());
	}

	@Test
	public void knownUserLogsInWithTheRightPasswordOnly() throws Exception {
		// signUp registers this device's user on the server, so the second start goes to
		// LoginActivity rather than UserActivity.
		signUp();
		Intent toLogin = start();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.login_mail)).setText("chul@example.com");
		((EditText) login.findViewById(R.id.login_pass)).setText("wrong");
		// A wrong password shows the login error toast and starts nothing; the same activity then
		// succeeds with the password that was used at sign-up.
		login.findViewById(R.id.user_login_btn).performClick();
		assertEquals("로그인정보오류!!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) login.findViewById(R.id.login_pass)).setText("pw1");
		login.findViewById(R.id.user_login_btn).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void autoLoginOpensHomeWithoutTheSavedEmail() throws Exception {
		signUp();
		// With auto login on, LoginActivity starts HomeActivity during setup itself, with no
		// button press, even though the saved-email setting is off.
		PreferenceUtil.getInstans(app).setAutoLogin("Y");
		PreferenceUtil.getInstans(app).setSaveEmail("N");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start()).setup().get();
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Y", PreferenceUtil.getInstans(app).getPref().getAutoLogin());
	}

	@Test
	public void termsScreensOpen() throws Exception {
		// Built without a prior start, so no server state is needed; each of the two buttons
		// starts its screen, and that screen's yk_title shows the matching string resource.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.user_yak1_btn).performClick();
		Intent terms = shadowOf(login).getNextStartedActivity();
		assertEquals(Yk1.class.getName(), terms.getComponent().getClassName());
		Yk1 yk1 = Robolectric.buildActivity(Yk1.class, terms).setup().get();
		assertEquals(app.getString(R.string.yk1_title), ((TextView) yk1.findViewById(R.id.yk_title)).getText().toString());

		login.findViewById(R.id.user_yak2_btn).performClick();
		Intent privacy = shadowOf(login).getNextStartedActivity();
		Yk2 yk2 = Robolectric.buildActivity(Yk2.class, privacy).setup().get();
		assertEquals(app.getString(R.string.yk2_title), ((TextView) yk2.findViewById(R.id.yk_title)).getText().toString());
	}
}
