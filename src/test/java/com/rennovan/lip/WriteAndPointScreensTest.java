/*
 * Starts app screens under Robolectric with the Intents their callers build, lets their background
 * work reach the server at TalkApplication.HOME_URL, and then checks the server's state through
 * the app's own request helpers, the message broker and the local chat store. setUp routes every
 * AsyncTask through an executor that counts work in pending. That executor runs each task on pool,
 * or parks it in heldTasks while held is set. settle() idles the main looper until that count
 * drops to zero. Each test first signs up the app's own id, and the point assertions start from
 * its balance of 100.
 */
package com.rennovan.lip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.rennovan.lip.ServerTestSupport.Capture;
import com.rennovan.lip.activity.BuyActivity;
import com.rennovan.lip.activity.ConfigWriteActivity;
import com.rennovan.lip.activity.HomeActivity;
import com.rennovan.lip.activity.MessageWriteActivity;
import com.rennovan.lip.activity.NoticeMsgActivity;
import com.rennovan.lip.activity.PhotoViewActivity;
import com.rennovan.lip.activity.PointActivity;
import com.rennovan.lip.activity.ShopWriteActivity;
import com.rennovan.lip.activity.TalkWriteActivity;
import com.rennovan.lip.nao.Nao;
import com.rennovan.lip.nao.NaoFile;
import com.rennovan.lip.nao.NaoJson;
import com.rennovan.lip.util.Util;
import com.rennovan.lip.vo.ChatMsgVo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The write screens (talk post, shop post, profile photo, note), the photo and notice viewers and
 * the point screens, each started with the Intent HomeActivity (or the push service) builds, against
 * the server stand-in at TalkApplication.HOME_URL. Gallery and crop are answered as the host would:
 * a real image file under external storage, and the crop written to the screen's output uri.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteAndPointScreensTest {

	/**
	 * Base of every API path; the helpers append an endpoint name such as getPoint.json.
	 */
	private static final String API = TalkApplication.HOME_URL + "api/talk/";

	/**
	 * The application Robolectric builds; the tests read its own id and its local chat store
	 * directly.
	 */
	private final TalkApplication app = (TalkApplication) RuntimeEnvironment.getApplication();

	/** Runs the app's AsyncTasks on a pool whose work the test can wait for. */
	private final AtomicInteger pending = new AtomicInteger();
	/**
	 * Cached so tasks run side by side; tearDown stops it after each test.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/** While held, tasks wait for the test to release them (a tap before the server has answered). */
	private boolean held;
	/**
	 * Tasks parked while held is true. They are already counted in pending, so settle() fails
	 * unless the test hands them to pool first.
	 */
	private final ArrayList<Runnable> heldTasks = new ArrayList<Runnable>();

	/**
	 * The app's own user, signed up in setUp before any screen starts.
	 */
	private String myId;

	@Before
	public void setUp() throws Exception {
		// Counting happens before the task is queued, so settle() sees work the pool has not
		// picked up yet.
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			pending.incrementAndGet();
			Runnable task = () -> {
				try {
					command.run();
				} finally {
					// In finally so a task that throws still lowers the count; otherwise settle()
					// would wait out its 20 seconds and fail.
					pending.decrementAndGet();
				}
			};
			// Checked when the task is submitted, not when it runs, so changing held only affects
			// tasks started afterwards.
			if (held) {
				heldTasks.add(task);
			} else {
				pool.execute(task);
			}
		});
		myId = app.getMyId();
		// Creates the user on the server so balance queries and posts for myId succeed.
		signUp(myId, "철수");
	}

	@After
	public void tearDown() {
		// Interrupts any request still running so it cannot finish into the next test.
		pool.shutdownNow();
	}

	/** Until every task has answered and the main looper has nothing left (bounded). */
	private void settle() throws InterruptedException {
		// Gives up after 20 seconds and fails instead of hanging the run.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling first delivers results that finished tasks posted to the main thread. Those
			// handlers may start new tasks, so both the count and the looper are checked again on
			// each pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			// Short pause so background requests can progress between polls.
			Thread.sleep(10);
		}
		fail("tasks still running");
	}

	/**
	 * Registers a user through insertUser.do with Nao and blocks on the Capture until the reply
	 * arrives; the mail is derived from id, so it differs per user.
	 */
	private void signUp(String id, String name) throws Exception {
		HashMap<String, String> user = new HashMap<String, String>();
		user.put("user_id", id);
		user.put("user_name", name);
		user.put("user_mail", id + "@example.com");
		user.put("user_pass", "pw");
		Capture c = new Capture();
		new Nao(c, API + "insertUser.do", app, 100).execute(user);
		// The reply's Result.isSuccess must be "01"; anything else stops the test here.
		assertEquals("01", Util.jsonParser(c.await().obj.toString(), "Result", "isSuccess"));
	}

	/** One field of a server reply, asked the way the app asks (NaoJson, clientPara). */
	private String ask(String api, String key, String... kv) throws Exception {
		// kv holds keys and values in turn; an odd count throws when kv[i + 1] runs past the end.
		// For example, ask("getPoint.json", "point", "user_id", myId) sends
		// {"clientPara":{"user_id":myId}} and returns Result.point from the reply.
		JSONObject para = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			para.put(kv[i], kv[i + 1]);
		}
		Capture c = new Capture();
		new NaoJson(c, API + api, app, false, 1).execute(new JSONObject().put("clientPara", para));
		// String.valueOf turns a null reply object into "null" instead of throwing.
		return Util.jsonParser(String.valueOf(c.await().obj), "Result", key);
	}

	/** Moves points from me to another user (pointWrite.do, as PointWriteActivity sends it). */
	private void givePoints(String to, int amount) throws Exception {
		// Lowers myId's balance by amount: from the starting 100, givePoints(friend, 80) leaves
		// 20, as noteWithTooFewPointsIsRefused then asserts.
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("user_id", myId);
		m.put("to_user_id", to);
		m.put("user_point", String.valueOf(amount));
		m.put("chat_key", "");
		Capture c = new Capture();
		new Nao(c, API + "pointWrite.do", app, 200).execute(m);
		assertEquals("01", Util.jsonParser(c.await().obj.toString(), "Result", "isSuccess"));
	}

	private static void writePng(File file, int w, int h, int color) throws Exception {
		// Creates the folders so a path under external storage, or the crop output, can be
		// written.
		file.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG keeps the single colour exact, so tests can tell the blue gallery photo from the
			// green crop by pixel.
			assertTrue(bm.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
	}

	/** A photo in the host's gallery. */
	private File galleryPhoto(int w, int h) throws Exception {
		// A random name keeps photos from different tests apart in the shared folder.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + UUID.randomUUID() + ".png");
		writePng(f, w, h, Color.BLUE);
		return f;
	}

	/** Taps the screen's photo button and answers the gallery and crop screens it starts, as the host does. */
	private void pickPhoto(Activity screen, int button, File photo) throws Exception {
		// Order matters here. The crop request only appears after the gallery result is delivered,
		// so each getNextStartedActivityForResult must follow the previous receiveResult.
		screen.findViewById(button).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// The gallery's reply carries the chosen file's uri as data.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Uri output = crop.intent.getParcelableExtra("output");
		// the crop screen writes the square it cut to the output uri
		writePng(new File(output.getPath()), 60, 60, Color.GREEN);
		// The crop reply carries no data, so the screen has to read the image from the output file
		// written above.
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
	}

	private static byte[] get(String url) throws Exception {
		// Plain HTTP fetch with 5-second limits, used to read back what the server stores or
		// serves.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		// The url is the failure message, so a missing file is easy to spot.
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Checks that the screen's last start was HomeActivity with the given mode extra (null when
	 * none is set) and that the screen closed itself.
	 */
	private static void assertHomeOpened(Activity screen, String mode) {
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertNotNull("Home not opened", home);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(mode, home.getStringExtra("mode"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void talkPostWithPhotoReachesTheBoardAndFillsTheNextPost() throws Exception {
		// Home's talkWriteBtn
		TalkWriteActivity write = Robolectric.buildActivity(TalkWriteActivity.class, new Intent(app, TalkWriteActivity.class)).setup().get();
		// Lets the screen's loading task finish; for a user with no posts the text box stays
		// empty.
		settle();
		EditText text = write.findViewById(R.id.bbs_write_str);
		assertEquals("", text.getText().toString());

		// Too short despite the padding, so the screen only shows a toast and opens nothing.
		text.setText("  짧은 글  ");
		write.findViewById(R.id.btn_bbs_write).performClick();
		assertEquals("10자이상 내용을 입력 하세요", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(write).getNextStartedActivity());

		// The gallery photo is 80 wide but the preview is 60, so the screen shows the crop that
		// pickPhoto wrote.
		pickPhoto(write, R.id.btn_bbs_p_save, galleryPhoto(80, 120));
		Bitmap shown = ((BitmapDrawable) ((ImageView) write.findViewById(R.id.sendBbsFile)).getDrawable()).getBitmap();
		assertEquals(60, shown.getWidth());

		String title = "사진과 함께 올리는 첫 번째 글입니다";
		text.setText(title);
		write.findViewById(R.id.btn_bbs_write).performClick();
		// Waits for the upload to finish before checking that Home opened in TALK mode.
		settle();
		assertHomeOpened(write, "TALK");
		// The server now returns this text as myId's post.
		assertEquals(title, ask("getMyBbs.json", "myBbs", "user_id", myId));

		// A fresh write screen loads the last post back into the text box.
		TalkWriteActivity again = Robolectric.buildActivity(TalkWriteActivity.class, new Intent(app, TalkWriteActivity.class)).setup().get();
		settle();
		assertEquals(title, text(again, R.id.bbs_write_str));
	}

	@Test
	public void shopPostWithACategoryReachesTheServer() throws Exception {
		ShopWriteActivity write = Robolectric.buildActivity(ShopWriteActivity.class, new Intent(app, ShopWriteActivity.class)).setup().get();
		settle();
		Spinner cate = write.findViewById(R.id.spinner_cate);
		// One spinner entry per item in R.array.cate.
		assertEquals(app.getResources().getStringArray(R.array.cate).length, cate.getCount());
		cate.setSelection(1); // sent as user_name, the field the multipart form has for it
		// Runs the spinner's pending selection callback before the post is sent.
		shadowOf(Looper.getMainLooper()).idle();

		EditText text = write.findViewById(R.id.shop_write_str);
		// Nine characters are refused with the same toast as on the talk screen.
		text.setText("123456789");
		write.findViewById(R.id.btn_shop_write).performClick();
		assertEquals("10자이상 내용을 입력 하세요", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(write).getNextStartedActivity());

		String title = "커피 한 잔 무료, 오늘만 드립니다";
		text.setText(title);
		write.findViewById(R.id.btn_shop_write).performClick();
		settle();
		assertHomeOpened(write, "SHOP");
		assertEquals(title, ask("getMyShop.json", "myShop", "user_id", myId));
	}

	@Test
	public void profilePhotoIsStoredWithItsThumbnail() throws Exception {
		// Home's configImg event
		Intent intent = new Intent(app, ConfigWriteActivity.class).putExtra("user_id", myId);
		ConfigWriteActivity write = Robolectric.buildActivity(ConfigWriteActivity.class, intent).setup().get();
		// Without a chosen photo the screen only shows a toast.
		write.findViewById(R.id.btn_bbs_write).performClick();
		assertEquals("사진을 선택 하세요", ShadowToast.getTextOfLatestToast());

		// The 300x200 original is replaced by the 60-pixel crop before upload.
		pickPhoto(write, R.id.btn_bbs_p_save, galleryPhoto(300, 200));
		write.findViewById(R.id.btn_bbs_write).performClick();
		settle();
		assertEquals("등록완료", ShadowToast.getTextOfLatestToast());
		assertHomeOpened(write, "CONFIG");

		// The stored file name comes back from the user record and ends in .jpg.
		String file = ask("getUserInfo.json", "user_img", "user_id", myId);
		assertTrue(file, file.endsWith(".jpg"));
		// Fetched from the user's upload folder; its width of 60 shows that the crop was sent.
		Bitmap photo = decode(get(TalkApplication.HOME_URL + "upload/talk/" + myId + "/" + file));
		assertEquals(60, photo.getWidth());
		int pixel = photo.getPixel(30, 30);
		assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 50 && Color.blue(pixel) < 50); // the crop, not the original
		// The server also writes a crop_ thumbnail under thum, 150 by 150 even though the crop is
		// 60 wide.
		Bitmap thumb = decode(get(TalkApplication.HOME_URL + "upload/talk/" + myId + "/thum/crop_" + file));
		assertEquals(150, thumb.getWidth());
		assertEquals(150, thumb.getHeight());
	}

	private static Bitmap decode(byte[] data) {
		// BitmapFactory returns null for bytes that are not an image; the assert turns that into a
		// readable failure.
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertNotNull("not an image", bm);
		return bm;
	}

	private Connection broker() throws Exception {
		// Connects to the broker with the host, port and credentials the app itself uses.
		ConnectionFactory f = new ConnectionFactory();
		f.setHost(TalkApplication.IP);
		f.setPort(TalkApplication.PORT);
		f.setUsername(TalkApplication.SERVER_USER_ID);
		f.setPassword(TalkApplication.SERVER_PASSWORD);
		return f.newConnection();
	}

	/** Home's messageWrite event for the user friendId. */
	private Intent noteTo(String friendId, String friendName) {
		// The friend's id goes in both to_user_id and friend_id.
		return new Intent(app, MessageWriteActivity.class).putExtra("to_user_id", friendId)
				.putExtra("friend_id", friendId).putExtra("friend_name", friendName);
	}

	@Test
	public void noteSpendsPointsIsKeptLocallyAndPushedToTheFriend() throws Exception {
		// A random 32-character id, so each run gets a new friend and a new queue.
		String friend = UUID.randomUUID().toString().replace("-", "");
		signUp(friend, "영희");
		MessageWriteActivity write = Robolectric.buildActivity(MessageWriteActivity.class, noteTo(friend, "영희")).setup().get();
		settle();
		// A new user starts with 100 points.
		assertEquals("My Point : 100", text(write, R.id.user_msg_point));

		((EditText) write.findViewById(R.id.msg_write_str)).setText("안녕하세요 반가워요");
		write.findViewById(R.id.btn_friend_write).performClick();
		settle();
		assertEquals("쪽지 전송 완료", ShadowToast.getTextOfLatestToast());
		assertTrue(write.isFinishing());
		// One note costs 30 points: 100 - 30 = 70.
		assertEquals("70", ask("getPoint.json", "point", "user_id", myId));

		// the server pushed it to the friend's queue; the note's chat_key is the thread's seq
		String body = null;
		try (Connection c = broker()) {
			// Polls up to 250 times with 20 ms pauses, about 5 seconds, for the push to land.
			for (int i = 0; i < 250 && body == null; i++) {
				GetResponse r = null;
				try {
					// A new channel on each try, because a failed basicGet closes the channel it
					// ran on; autoAck true removes the message from the queue.
					r = c.createChannel().basicGet(friend, true);
				} catch (java.io.IOException queueNotYetDeclared) {
					// the server declares the friend's queue before its first push
				}
				if (r != null) {
					body = new String(r.getBody(), StandardCharsets.UTF_8);
				} else {
					Thread.sleep(20);
				}
			}
			// Removes the friend's queue from the broker so runs do not leave queues behind.
			c.createChannel().queueDelete(friend);
		}
		assertNotNull("no push", body);
		// The body is "CHAT|" followed by fields split on "^": index 0 is the chat key, 1 the
		// sender, 2 the text.
		String[] push = Util.split(body.replace("CHAT|", ""), "^");
		assertEquals(myId, push[1]);
		assertEquals("안녕하세요 반가워요", push[2]);

		HashMap<String, String> key = new HashMap<String, String>();
		key.put("chat_key", push[0]);
		// The screen kept the sent note in the local store under the same chat key.
		ArrayList<ChatMsgVo> rows = app.mDbManager.getMessageList(key);
		assertEquals(1, rows.size());
		assertEquals("안녕하세요 반가워요", rows.get(0).getMemo());
		assertEquals(friend, rows.get(0).getTo_user_id());
		// Type 1 marks a row sent by the app's own user, as DBManagerTest also shows.
		assertEquals(1, rows.get(0).getType());
	}

	@Test
	public void noteWithTooFewPointsIsRefused() throws Exception {
		String friend = UUID.randomUUID().toString().replace("-", "");
		signUp(friend, "영희");
		// Leaves myId with 100 - 80 = 20 points, below the 30 a note costs.
		givePoints(friend, 80);

		// a tap before the points have come back
		held = true;
		MessageWriteActivity early = Robolectric.buildActivity(MessageWriteActivity.class, noteTo(friend, "영희")).setup().get();
		((EditText) early.findViewById(R.id.msg_write_str)).setText("안녕하세요");
		early.findViewById(R.id.btn_friend_write).performClick();
		// The screen refuses even though no balance has loaded yet.
		assertEquals("포인트 부족 포인트를 충전하세요!!", ShadowToast.getTextOfLatestToast());
		held = false;
		// Releases the parked tasks; settle() then waits for them so they cannot land in the next
		// part.
		heldTasks.forEach(pool::execute);
		settle();

		// Clears the first refusal so the assertion below sees a toast from this second screen.
		ShadowToast.reset();
		MessageWriteActivity write = Robolectric.buildActivity(MessageWriteActivity.class, noteTo(friend, "영희")).setup().get();
		settle();
		assertEquals("My Point : 20", text(write, R.id.user_msg_point));
		((EditText) write.findViewById(R.id.msg_write_str)).setText("안녕하세요");
		write.findViewById(R.id.btn_friend_write).performClick();
		settle();
		// Refused again, now with the balance of 20 loaded.
		assertEquals("포인트 부족 포인트를 충전하세요!!", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());
		// The screen stayed open and the balance is still 20, so nothing was charged.
		assertEquals("20", ask("getPoint.json", "point", "user_id", myId));
	}

	@Test
	public void photoViewerShowsAnUploadAndSavesItToDownload() throws Exception {
		File photo = galleryPhoto(64, 48);
		HashMap<String, String> upload = new HashMap<String, String>();
		upload.put("user_id", myId);
		// The upload sends the gallery file by path; the other profile fields go empty.
		upload.put("user_file", photo.getPath());
		for (String k : new String[] { "title", "user_name", "user_age", "user_area", "user_sex" }) {
			upload.put(k, "");
		}
		Capture c = new Capture();
		new NaoFile(c, API + "userPhotoWrite.json", app, false).execute(upload);
		// The server replies with the stored name, which the viewer takes as fileName.
		String file = Util.jsonParser(c.await().obj.toString(), "Result", "file_name");

		// Home's photoView event
		Intent intent = new Intent(app, PhotoViewActivity.class).putExtra("user_id", myId).putExtra("fileName", file);
		PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
		ImageView image = view.findViewById(R.id.viewFile);
		// until the upload replaces the loading placeholder
		for (int i = 0; i < 500 && !(image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 48); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		download.mkdirs(); // the host's Download folder
		view.findViewById(R.id.btn_view_down).performClick();
		assertEquals("Download 폴더에 저장 완료", ShadowToast.getTextOfLatestToast());
		// Saved copies start with FC_ and end in .png, and exactly one must appear.
		File[] saved = download.listFiles((d, name) -> name.startsWith("FC_") && name.endsWith(".png"));
		assertEquals(1, saved.length);
		Bitmap bm = decode(java.nio.file.Files.readAllBytes(saved[0].toPath()));
		assertEquals(64, bm.getWidth());
		assertEquals(48, bm.getHeight());
		// The saved pixel is still the gallery photo's blue.
		assertEquals(Color.BLUE, bm.getPixel(10, 10));
	}

	@Test
	public void noticeShowsTheServersPageAndClosesToHome() throws Exception {
		// the push service's notice notification
		ActivityController<NoticeMsgActivity> ctl = Robolectric.buildActivity(NoticeMsgActivity.class, new Intent(app, NoticeMsgActivity.class)).setup();
		NoticeMsgActivity notice = ctl.get();
		// The WebView's last loaded url shows which page the screen opened.
		String url = shadowOf((android.webkit.WebView) notice.findViewById(R.id.web_view_notice)).getLastLoadedUrl();
		assertEquals(TalkApplication.HOME_URL + "notice.html", url);
		// The server really serves HTML at that address.
		assertTrue(new String(get(url), StandardCharsets.UTF_8).contains("<html"));

		// Back is ignored; only the close button leaves the screen.
		notice.onBackPressed();
		assertFalse(notice.isFinishing());
		notice.findViewById(R.id.notice_close_btn).performClick();
		// The close button opens Home with no mode extra.
		assertHomeOpened(notice, null);
	}

	@Test
	public void freePointsShowTheBalance() throws Exception {
		// Home's openFreePointShop event
		ActivityController<PointActivity> ctl = Robolectric.buildActivity(PointActivity.class, new Intent(app, PointActivity.class)).setup();
		settle();
		PointActivity points = ctl.get();
		// The server balance for a new user, shown with the " Point" suffix.
		assertEquals("100 Point", text(points, R.id.user_point));

		points.findViewById(R.id.point_save_btn).performClick();  // Tnk: no ad, nothing opens
		points.findViewById(R.id.point_save_btn2).performClick(); // NASWall: nothing opens
		// Neither of the first two buttons starts any screen.
		assertNull(shadowOf(points).getNextStartedActivity());
		// the third, the offerwall, is AdSdkTest's

		String friend = UUID.randomUUID().toString().replace("-", "");
		signUp(friend, "영희");
		givePoints(friend, 30);
		// Pausing and resuming makes the screen read the balance again: 100 - 30 = 70.
		ctl.pause().resume();
		settle();
		assertEquals("70 Point", text(points, R.id.user_point));
	}

	@Test
	public void pointShopStaysUnpaid() throws Exception {
		// Home's openPointShop event
		BuyActivity buy = Robolectric.buildActivity(BuyActivity.class, new Intent(app, BuyActivity.class)).setup().get();
		ListView list = buy.findViewById(R.id.buy_list);
		// The shop lists three items.
		assertEquals(3, list.getCount());
		shadowOf(list).performItemClick(0);
		// Lets the click's handler run before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("결제가 완료되지 않았습니다.", ShadowToast.getTextOfLatestToast());
		// The balance stays at 100, so no points were added without payment.
		assertEquals("100", ask("getPoint.json", "point", "user_id", myId));
	}
}
