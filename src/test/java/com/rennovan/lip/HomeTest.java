/*
 * Drives the home screen end to end under Robolectric. Each test registers two users on the server
 * through call, then logs in through MainActivity and LoginActivity. It builds HomeActivity from
 * the Intent the login screen started and takes the MOML view out of the card layout. Assertions
 * read the MOML tree by dotted paths through runScript and findUIObject, and taps go to whichever
 * Android view inside a control carries a click listener. Every wait runs the main looper, with
 * its clock, through await, and started Intents are read back from the shadow activity oldest
 * first, so each check consumes one.
 */
package com.rennovan.lip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rennovan.lip.activity.AdActivity;
import com.rennovan.lip.activity.AdViewActivity;
import com.rennovan.lip.activity.BuyActivity;
import com.rennovan.lip.activity.ChatActivity;
import com.rennovan.lip.activity.ConfigWriteActivity;
import com.rennovan.lip.activity.HomeActivity;
import com.rennovan.lip.activity.LoginActivity;
import com.rennovan.lip.activity.MessageWriteActivity;
import com.rennovan.lip.activity.PhotoViewActivity;
import com.rennovan.lip.activity.PointActivity;
import com.rennovan.lip.activity.ShopWriteActivity;
import com.rennovan.lip.activity.TalkWriteActivity;
import com.rennovan.lip.activity.WebChatActivity;
import com.rennovan.lip.service.MessageService;
import com.rennovan.lip.util.PreferenceUtil;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static com.rennovan.lip.ChatTest.call;
import static com.rennovan.lip.ChatTest.newId;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: HomeActivity showing moml/applicationInfo.xml after login, its four tabs filled
 * from the server stand-in's lists, and the screens its events open. Another user lives only on the
 * server: the test signs them up and writes for them over plain HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Path prefixes of the four tab pages inside the navigation container; a test appends a
	 * control id such as list or shopWriteBtn, and list paths add items[i] and a field name.
	 */
	static final String TALK = "root.start_navigationContainer.talk.";
	static final String SHOP = "root.start_navigationContainer.shop.";
	static final String MESSAGE = "root.start_navigationContainer.message.";
	static final String MORE = "root.start_navigationContainer.more.";

	private final TalkApplication app = (TalkApplication) RuntimeEnvironment.getApplication();
	private final String me = app.getMyId();
	/**
	 * A new id for every test method, since JUnit builds a fresh instance per test, so the other
	 * user never has earlier data; tag below is cut from it.
	 */
	private final String you = newId();
	/** Makes this run's texts unique on the server, which keeps every earlier run's posts. */
	private final String tag = you.substring(0, 6);
	/**
	 * Set by login; every view helper below reads them, so login must run before any of them.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private MOMLView view;

	// ---- the app's way in: sign-up on the server, then MainActivity and LoginActivity ----

	private void signUp() throws Exception {
		// Both users must exist before login, and the server answers 01 on success; only the own
		// user gets the mail and password that login types in.
		assertEquals("01", call("insertUser.do", "isSuccess", "user_id", me, "user_name", "철수", "user_mail", "chul@example.com", "user_pass", "pw1"));
		assertEquals("01", call("insertUser.do", "isSuccess", "user_id", you, "user_name", "영희"));
	}

	/** Logs in as the app does and shows the home screen with the Intent LoginActivity starts. */
	private void login(boolean saveMail) throws Exception {
		// The Intent MainActivity starts is passed on unchanged, so LoginActivity sees the same
		// extras it would at a real start.
		Intent toLogin = AppStartTest.awaitStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.login_mail)).setText("chul@example.com");
		((EditText) login.findViewById(R.id.login_pass)).setText("pw1");
		((CheckBox) login.findViewById(R.id.save_mail_check)).setChecked(saveMail);
		login.findViewById(R.id.user_login_btn).performClick();
		// The click must start HomeActivity at once; if it started nothing this is null and the
		// next line fails with a NullPointerException.
		Intent toHome = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
		// setup takes the activity through create, start and resume so the screen is live; the
		// controller is kept so newIntent can deliver later Intents to the same instance.
		controller = Robolectric.buildActivity(HomeActivity.class, toHome).setup();
		home = controller.get();
		// The MOML view is the first child of the card layout, and every path lookup below goes
		// through it.
		view = (MOMLView) ((ViewGroup) home.findViewById(R.id.momlViewCard)).getChildAt(0);
		// The talk tab is shown first, so its list appearing marks the document as loaded.
		await("the talk tab", () -> view.findUIObject(TALK + "list") != null);
	}

	// ---- what the user sees ----

	/** Runs the main looper, its clock included (HomeActivity waits a second for user info), until done holds. */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds, each 20 ms of looper clock and 20 ms of real sleep, so about 8
		// seconds of each before failing; the real sleep gives background network threads time to
		// post their results.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail(what);
	}

	private String value(String path) {
		// Evaluates a MOML path such as root.myName.text and returns its value as a string.
		return view.getRoot().runScript(path);
	}

	private BaseControl control(String id) {
		MOMLUIObject object = view.findUIObject(id);
		assertNotNull(id, object);
		// findUIObject gives null for a path not drawn yet, so the assert names the id; the
		// control's frame layout is cast to BaseControl.
		return (BaseControl) object.getFrameLayout();
	}

	/** A tap on the control: the view its click listener is on. */
	private void tap(String id) {
		View target = clickable(control(id));
		assertNotNull("nothing to tap in " + id, target);
		target.performClick();
		// Idling runs whatever the click posted, so the next assertion sees its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first, the view itself before its children and children in order, returning the first
	 * view with a click listener, or null when none has one.
	 */
	private static View clickable(View v) {
		if (v.hasOnClickListeners()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = clickable(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown row of the list whose field holds text; -1 when none does. */
	private int row(String list, String field, String text) {
		// Looks at no more than the first eight drawn rows and stops at the first missing item, so
		// a text on a later row reads as -1.
		for (int i = 0; i < 8 && view.findUIObject(list + "items[" + i + "]") != null; i++) {
			if (text.equals(value(list + "items[" + i + "]." + field + ".text"))) {
				return i;
			}
		}
		return -1;
	}

	/** The rows of the list's data; -1 before it has any. */
	private int rowCount(String list) {
		String count = value(list + ".dataSourceCount");
		// dataSourceCount reads empty before any data is bound: an empty answer gives -1, "2"
		// gives 2.
		return count.isEmpty() ? -1 : Integer.parseInt(count);
	}

	private Intent started(Class<? extends Activity> cls) {
		// Consumes the oldest started Intent, so successive calls check screens in the order the
		// taps opened them.
		Intent it = shadowOf(home).getNextStartedActivity();
		assertNotNull("nothing started, " + cls.getSimpleName() + " expected", it);
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	private void newIntent(String mode) {
		// Delivers an Intent to the running HomeActivity the way a return from another screen
		// does; the mode extra, e.g. TALK, CONFIG or FRIEND_NOTI, selects what home reloads.
		controller.newIntent(new Intent(app, HomeActivity.class).putExtra("mode", mode));
	}

	// ---- jobs ----

	@Test
	public void loginOpensHomeWithTheUsersNamePictureAndPointsFromTheServer() throws Exception {
		signUp();
		assertEquals("01", ChatTest.upload("userPhotoWrite.json", "isSuccess", ChatTest.jpeg(300, 200), "user_id", me));
		// The other user gives 25 points, so the awaited 125 P is 25 above what the own user holds
		// without them.
		assertEquals("01", call("pointWrite.do", "isSuccess", "user_id", you, "to_user_id", me, "user_point", "25"));
		login(false);
		// Opening home also starts MessageService, which is checked as the next service started.
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		await("name", () -> "철수".equals(value("root.myName.text")));
		await("points", () -> "125 P".equals(value("root.myPoint.text")));
		// The expected picture URL joins HOME_URL, the user id and the crop_ thumbnail of the
		// picture name the app holds.
		String picture = TalkApplication.HOME_URL + "upload/talk/" + me + "/thum/crop_" + app.getMyImg();
		assertEquals(picture, value("root.myImg.defaultImg"));
		BaseControl image = control("root.myImg");
		// Waits until the image view's background is a BitmapDrawable, which is when the
		// downloaded picture has been set.
		await("picture", () -> image.getImgView().getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void eachTabListsWhatTheServerHolds() throws Exception {
		signUp();
		// One item per tab, written as the other user and tagged with this run's tag, so rows left
		// by earlier runs never match.
		assertEquals("01", call("bbsWrite.do", "isSuccess", "user_id", you, "title", "토크 " + tag));
		assertEquals("01", call("shopWrite.do", "isSuccess", "user_id", you, "user_name", "카페", "title", "명함 " + tag));
		assertEquals("01", call("friendWrite.do", "isSuccess", "user_id", you, "friend_id", me, "friend_name", "철수", "memo", "쪽지 " + tag));
		login(false);

		await("the post", () -> row(TALK + "list.", "title", "토크 " + tag) >= 0);
		// The row is searched again because the await lambda cannot hand its result out.
		assertEquals("영희", value(TALK + "list.items[" + row(TALK + "list.", "title", "토크 " + tag) + "].name.text"));
		// a post written while home is open comes when the writer goes back (mode TALK)
		assertEquals("01", call("bbsWrite.do", "isSuccess", "user_id", me, "title", "새 글 " + tag));
		newIntent("TALK");
		await("the new post", () -> row(TALK + "list.", "title", "새 글 " + tag) >= 0);

		tap("root.shop_menu");
		// A tab's page is drawn after the tap, so the wait first checks the list exists before
		// reading its rows.
		await("the shop post", () -> view.findUIObject(SHOP + "list") != null && row(SHOP + "list.", "title", "명함 " + tag) >= 0);
		assertEquals("카페", value(SHOP + "list.items[" + row(SHOP + "list.", "title", "명함 " + tag) + "].category.text"));
		// getMenuName reports the tab now shown by name.
		assertEquals("shop", value("function.root.getMenuName()"));

		tap("root.message_menu");
		// Waits for a count of exactly one row, so a second note in the list would time the wait
		// out.
		await("the note", () -> view.findUIObject(MESSAGE + "list") != null && rowCount(MESSAGE + "list") == 1);
		assertEquals("영희", value(MESSAGE + "list.items[0].name.text"));
		assertEquals("쪽지 " + tag, value(MESSAGE + "list.items[0].memo.text"));
		// The unread field counts the note not yet opened.
		assertEquals("unread", "1", value(MESSAGE + "list.items[0].unread.text"));
	}

	@Test
	public void talkSubMenuListsThePostsOfUsersWithinItsDistance() throws Exception {
		signUp();
		// A place of this run's own, far from the users earlier runs left on the server.
		Random random = new Random();
		// Latitude falls in -49.5..49.5 and longitude in -149.5..149.5; e.g. draws of 10 and 200
		// give -39.5 and 50.5, and even the far point at lat + 1 stays a valid latitude.
		double lat = random.nextInt(100) - 50 + 0.5, lng = random.nextInt(300) - 150 + 0.5;
		String near = newId(), town = newId(), far = newId();
		writeFrom(near, lat + 0.02, lng, "가까이 " + tag); // about 2 km
		writeFrom(town, lat + 0.1, lng, "옆동네 " + tag); // about 11 km
		writeFrom(far, lat + 1, lng, "멀리 " + tag); // about 111 km
		// Each permission is registered with the shadow package manager and then granted, so the
		// app's location permission checks pass.
		for (String permission : new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }) {
			PermissionInfo info = new PermissionInfo();
			info.name = permission;
			shadowOf(app.getPackageManager()).addPermissionInfo(info);
			shadowOf(app).grantPermissions(permission);
		}
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix(lat + 1, lng)); // an old fix, far away
		login(false);
		// Before a distance button is pressed the list is unfiltered, so even the post about 111
		// km away appears.
		await("all posts", () -> row(TALK + "list.", "title", "멀리 " + tag) >= 0);
		assertNoErrorDialog();

		// the fix that comes after home opened is the one the lists use
		shadowOf(lm).simulateLocation(fix(lat, lng));
		// Delivers the new fix on the main looper before the button is tapped.
		shadowOf(Looper.getMainLooper()).idle();

		tap(TALK + "search5kmBtn");
		// Only the post about 2 km away lies within 5 km of the new fix, and
		// userVariable.mySubMenu records the chosen distance as 5.
		await("within 5 km", () -> rowCount(TALK + "list") == 1);
		assertEquals("5", value("userVariable.mySubMenu"));
		assertEquals("가까이 " + tag, value(TALK + "list.items[0].title.text"));
		tap(TALK + "search20kmBtn");
		// At 20 km the post about 11 km away joins and is listed before the nearer one, while the
		// 111 km post stays out.
		await("within 20 km", () -> rowCount(TALK + "list") == 2);
		assertEquals("옆동네 " + tag, value(TALK + "list.items[0].title.text"));
		assertEquals("가까이 " + tag, value(TALK + "list.items[1].title.text"));
		tap(TALK + "searchAllBtn");
		await("all posts again", () -> row(TALK + "list.", "title", "멀리 " + tag) >= 0);

		// without GPS the distance lists stay closed
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tap(TALK + "search5kmBtn");
		// With the provider off the button only shows a toast: the sub menu stays all and the list
		// keeps more than this run's three posts.
		assertEquals("GPS가비활성상태입니다!!", ShadowToast.getTextOfLatestToast());
		assertEquals("all", value("userVariable.mySubMenu"));
		assertTrue(rowCount(TALK + "list") > 3);
	}

	/** MOML shows an error as "[code]" and its detail, half a second after it is reported. */
	static void assertNoErrorDialog() {
		// One second of looper time passes first so an error reported half a second late is
		// already on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog and is excluded; among the rest only a message
			// starting with [ counts as an error.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
				assertFalse(String.valueOf(message), message != null && message.toString().startsWith("["));
			}
		}
	}

	private static Location fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Stamped with the current time, as a live fix would be.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Another user, at a position the server keeps from their talk-board list, writes a post. */
	private void writeFrom(String user, double lat, double lng, String title) throws Exception {
		assertEquals("01", call("insertUser.do", "isSuccess", "user_id", user, "user_name", title));
		// Must come before bbsWrite so the post is placed at this position; distance all asks for
		// the whole board.
		assertEquals("01", call("getBbsList.json", "isSuccess", "user_id", user, "distance", "all", "lat", String.valueOf(lat), "lng", String.valueOf(lng)));
		assertEquals("01", call("bbsWrite.do", "isSuccess", "user_id", user, "title", title));
	}

	@Test
	public void deletingAFriendRemovesItOnTheServerAndFromTheList() throws Exception {
		signUp();
		// This time the own user sends the note; its chat_key is kept to ask the server about it
		// after the delete.
		String key = call("friendWrite.do", "chat_key", "user_id", me, "friend_id", you, "friend_name", "영희", "memo", "안녕 " + tag);
		login(false);
		// as the message notification opens home
		newIntent("FRIEND_NOTI");
		await("the note", () -> view.findUIObject(MESSAGE + "list") != null && rowCount(MESSAGE + "list") == 1);
		// FRIEND_NOTI makes home switch to the message tab.
		assertEquals("message", value("function.root.getMenuName()"));

		tap(MESSAGE + "list.items[0].delete");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("목록에서 삭제됩니다", shadowOf(confirm).getMessage().toString());
		// Confirming does not edit the list in place: home starts itself again with a mode extra,
		// caught below.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] back = new Intent[1];
		// The restart comes after an asynchronous round, so it is awaited; the one-element array
		// lets the lambda hand the Intent out.
		await("home again", () -> (back[0] = shadowOf(home).getNextStartedActivity()) != null);
		assertEquals("FRIEND_ALL", back[0].getStringExtra("mode"));
		// The same update now answers 02, showing the server no longer holds the chat.
		assertEquals("on the server", "02", call("chatMsgUpdate.do", "isSuccess", "chat_key", key));

		// Feeding that Intent back to the same activity plays the restart, and the reloaded list
		// has no rows.
		controller.newIntent(back[0]);
		await("the list without it", () -> rowCount(MESSAGE + "list") == 0);
	}

	@Test
	public void eventsOfTheTabsOpenTheirScreens() throws Exception {
		signUp();
		// The other user's post carries a photo so its row has a picture to view; the own post
		// below exercises the refusal to note oneself.
		assertEquals("01", ChatTest.upload("bbsWrite.json", "isSuccess", ChatTest.jpeg(200, 200), "user_id", you, "title", "사진 " + tag));
		assertEquals("01", call("bbsWrite.do", "isSuccess", "user_id", me, "title", "내 글 " + tag));
		String key = call("friendWrite.do", "chat_key", "user_id", you, "friend_id", me, "friend_name", "철수", "memo", "안녕 " + tag);
		login(false);
		await("the posts", () -> row(TALK + "list.", "title", "사진 " + tag) >= 0 && row(TALK + "list.", "title", "내 글 " + tag) >= 0);
		// Path prefix of the other user's row, used for its note, photo and face controls.
		String yours = TALK + "list.items[" + row(TALK + "list.", "title", "사진 " + tag) + "].";

		tap(yours + "note");
		Intent write = started(MessageWriteActivity.class);
		assertEquals(you, write.getStringExtra("friend_id"));
		assertEquals("영희", write.getStringExtra("friend_name"));
		tap(yours + "photo");
		Intent photo = started(PhotoViewActivity.class);
		assertEquals(you, photo.getStringExtra("user_id"));
		// The fileName extra names the same file whose crop_ thumbnail the row shows.
		assertTrue(value(yours + "photo.defaultImg").endsWith("/thum/crop_" + photo.getStringExtra("fileName")));
		tap(yours + "face"); // no picture of the user: nothing to view
		assertNull(shadowOf(home).getNextStartedActivity());
		tap(TALK + "list.items[" + row(TALK + "list.", "title", "내 글 " + tag) + "].note");
		// A note to oneself is refused with a toast and no screen started.
		assertEquals("본인입니다", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		tap(TALK + "talkWriteBtn");
		started(TalkWriteActivity.class);

		tap("root.shop_menu");
		// The shop page is drawn after the tab tap, so its write button is awaited before the tap.
		await("the shop tab", () -> view.findUIObject(SHOP + "shopWriteBtn") != null);
		tap(SHOP + "shopWriteBtn");
		started(ShopWriteActivity.class);

		tap("root.message_menu");
		await("the note", () -> view.findUIObject(MESSAGE + "list.items[0]") != null);
		tap(MESSAGE + "list.items[0].chat");
		Intent chat = started(ChatActivity.class);
		// The chat opens with the note's chat_key as seq and the note's sender as the recipient.
		assertEquals(key, chat.getStringExtra("seq"));
		assertEquals(you, chat.getStringExtra("to_user_id"));
		assertEquals("영희", chat.getStringExtra("to_user_name"));

		tap("root.more_menu");
		// The ad control existing is taken as the sign that the settings page is drawn.
		await("the settings tab", () -> view.findUIObject(MORE + "ad") != null);
		tap(MORE + "configImg");
		assertEquals(me, started(ConfigWriteActivity.class).getStringExtra("user_id"));
		tap(MORE + "pointShop");
		started(BuyActivity.class);
		tap(MORE + "freePointShop");
		started(PointActivity.class);
		tap(MORE + "chatForm");
		started(WebChatActivity.class);
		tap(MORE + "ctAd");
		started(AdViewActivity.class);
		tap(MORE + "ad");
		started(AdActivity.class);
		// Every settings event opens a screen while home stays open.
		assertFalse(home.isFinishing());
	}

	@Test
	public void settingsTabShowsAndChangesTheLoginSettings() throws Exception {
		signUp();
		// Logging in with save-mail checked is what the settings tab must show as selected.
		login(true);
		tap("root.more_menu");
		await("the settings tab", () -> view.findUIObject(MORE + "autoLogin") != null);
		assertEquals("true", value(MORE + "saveMail.selected"));
		assertEquals("false", value(MORE + "autoLogin.selected"));

		tap(MORE + "autoLogin");
		// Each tap toggles its setting and writes it to preferences at once: auto-login off
		// becomes Y, save-mail on becomes N.
		assertEquals("Y", PreferenceUtil.getInstans(app).getPref().getAutoLogin());
		tap(MORE + "saveMail");
		assertEquals("N", PreferenceUtil.getInstans(app).getPref().getSaveEmail());

		// back from the photo screen (mode CONFIG) the new picture is read from the server
		assertEquals("01", ChatTest.upload("userPhotoWrite.json", "isSuccess", ChatTest.jpeg(120, 120), "user_id", me));
		newIntent("CONFIG");
		// The non-empty check matters: with an empty picture name any path ending in /thum/crop_
		// would pass.
		await("the new picture", () -> value("root.myImg.defaultImg").endsWith("/thum/crop_" + app.getMyImg()) && !app.getMyImg().isEmpty());
	}

	@Test
	public void twoBackPressesLeaveThroughTheAdScreen() throws Exception {
		signUp();
		login(false);
		// Drops Intents started so far, so the null check below sees only what the first back
		// press starts.
		shadowOf(home).clearNextStartedActivities();
		back();
		// The first press only warns with a toast; the second starts the ad screen, finishes home
		// and stops MessageService.
		assertEquals("종료하려면 한번 더 눌러주세요", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());

		back();
		started(AdActivity.class);
		assertTrue(home.isFinishing());
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/** The back key as the host delivers it. */
	private void back() {
		// Both the down and the up event are sent, as a real key press delivers them.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
