/*
 * Runs end-to-end chat scenarios between this device's user and a second, random user id that
 * exists only on the server. The test plays the second user through form and multipart POSTs and
 * reads that user's pushes from a RabbitMQ queue. The app's MessageService consumes this device's
 * queue. Most tests create both users and a thread with thread(), open ChatActivity with openChat,
 * then poll the main looper with await until background tasks and the push thread have posted
 * their results. The broker connection, the queues to delete and the started services are all
 * released in tearDown, so tests do not see each other's messages.
 */
package com.rennovan.lip;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.rennovan.lip.activity.AdChatActivity;
import com.rennovan.lip.activity.ChatActivity;
import com.rennovan.lip.activity.ChatPhotoActivity;
import com.rennovan.lip.activity.ChatPhotoViewActivity;
import com.rennovan.lip.activity.HomeActivity;
import com.rennovan.lip.activity.NoticeMsgActivity;
import com.rennovan.lip.activity.PointWriteActivity;
import com.rennovan.lip.receiver.RestartReceiver;
import com.rennovan.lip.service.MessageService;
import com.rennovan.lip.util.Util;
import com.rennovan.lip.vo.ChatMsgVo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * 1:1 chat between this device (the app's user) and another user who lives only on the server
 * stand-in: the test signs the other user up and writes for them over plain HTTP, and reads their
 * pushes from their queue on RabbitMQ. This device's pushes go to the app's own MessageService.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * The base for every path used by call, upload and reply; the server answers each request with
	 * JSON that holds a Result object.
	 */
	static final String API = TalkApplication.HOME_URL + "api/talk/";

	private final TalkApplication app = (TalkApplication) RuntimeEnvironment.getApplication();
	/**
	 * The device's own id as the app reports it; it also names this device's queue on the broker.
	 */
	private final String me = app.getMyId();
	/**
	 * A fresh id for each test instance, so the other user's server rows and queue never collide
	 * between tests.
	 */
	private final String you = newId();
	/**
	 * Opened lazily by broker and closed in tearDown; tearDown calls broker first, so the
	 * connection always exists there even when a test never used it.
	 */
	private Connection amqp;
	/** Queues on the broker this test leaves behind (the server declares one per user it pushes to). */
	private final List<String> queues = new ArrayList<>(List.of(me, you));
	/**
	 * Every service a test started, destroyed in tearDown before the queues are deleted.
	 */
	private final List<ServiceController<MessageService>> services = new ArrayList<>();

	static String newId() {
		// A random UUID without its dashes, 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	@After
	public void tearDown() throws Exception {
		// Destroys the services first, then deletes every recorded queue on one channel, then
		// closes the shared connection.
		for (ServiceController<MessageService> s : services) {
			s.destroy();
		}
		Channel ch = broker().createChannel();
		for (String q : queues) {
			ch.queueDelete(q);
		}
		amqp.close();
	}

	// ---- the other side: plain HTTP and the broker ----

	/** A form POST to the server stand-in as another device sends it; returns the reply's Result.name. */
	static String call(String api, String name, String... kv) throws Exception {
		// Reads kv two at a time, name then value, URL-encodes each in UTF-8 and joins the pairs
		// with &; an odd-length kv throws ArrayIndexOutOfBoundsException on its last name.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return reply(api, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8), name);
	}

	/** A multipart POST with user_file, as NaoChatFile sends it. */
	static String upload(String api, String name, byte[] file, String... kv) throws Exception {
		// The boundary gets a random suffix so that it does not turn up by chance in the JPEG
		// bytes or the field values.
		String b = "b" + newId();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < kv.length; i += 2) {
			// Each field is its own part: a boundary line, Content-Disposition with the field
			// name, a blank line, then the raw value and CRLF; values are written without
			// escaping.
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"user_file\"; filename=\"photo.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		// The closing boundary carries two trailing dashes and has to start on a new line after
		// the file bytes.
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return reply(api, "multipart/form-data; boundary=" + b, body.toByteArray(), name);
	}

	static String reply(String api, String type, byte[] body, String name) throws Exception {
		// Every call posts to API plus the given path; setDoOutput turns the request into a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(API + api).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		try (InputStream in = c.getInputStream()) {
			// The body is decoded as UTF-8, and Util.jsonParser picks the named field out of
			// Result, so callers compare plain strings such as isSuccess 01 or a chat_key.
			return Util.jsonParser(new String(in.readAllBytes(), StandardCharsets.UTF_8), "Result", name);
		}
	}

	static byte[] get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Fails with the URL as its message unless the server answers 200, so a missing upload is
		// reported by its address.
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** A real JPEG of the given size. */
	static byte[] jpeg(int w, int h) throws Exception {
		// Built with java.awt and ImageIO on the JVM that runs the tests, so widths checked
		// through image() do not depend on the app's own decoding.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static java.awt.image.BufferedImage image(byte[] data) throws Exception {
		// ImageIO.read returns null for bytes it cannot decode, and the assert turns that into a
		// failure.
		java.awt.image.BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(data));
		assertNotNull("not an image", img);
		return img;
	}

	private String point(String user) throws Exception {
		// Reads the server's point balance as a string, which the tests compare with the balance
		// they expect after spending.
		return call("getPoint.json", "point", "user_id", user);
	}

	private Connection broker() throws Exception {
		if (amqp == null) {
			ConnectionFactory f = new ConnectionFactory();
			// Uses the same host, port and credentials as the app, so it sees the same exchange
			// and queues that MessageService uses.
			f.setHost(TalkApplication.IP);
			f.setPort(TalkApplication.PORT);
			f.setUsername(TalkApplication.SERVER_USER_ID);
			f.setPassword(TalkApplication.SERVER_PASSWORD);
			amqp = f.newConnection();
		}
		return amqp;
	}

	/** The other user's queue, bound as MessageService binds a user's queue. */
	private Channel queueOf(String user) throws Exception {
		Channel ch = broker().createChannel();
		// Redeclaring an existing exchange or queue with the same arguments changes nothing, so
		// calling this for a queue that already exists only opens a channel.
		ch.exchangeDeclare("PUSH", "topic", true);
		ch.queueDeclare(user, true, false, false, null);
		// Messages published to PUSH with the routing key TO: plus a user id land in that user's
		// queue.
		ch.queueBind(user, "PUSH", "TO:" + user);
		return ch;
	}

	/** The next push on the queue that starts with prefix; earlier ones are skipped. */
	static String nextPush(Channel ch, String queue, String prefix) throws Exception {
		// basicGet with autoAck true removes every message it reads, so skipped pushes are gone
		// for good. Only empty polls sleep 20 ms, but every message read still counts toward the
		// 500 tries.
		for (int i = 0; i < 500; i++) {
			GetResponse r = ch.basicGet(queue, true);
			if (r == null) {
				Thread.sleep(20);
			} else if (new String(r.getBody(), StandardCharsets.UTF_8).startsWith(prefix)) {
				return new String(r.getBody(), StandardCharsets.UTF_8);
			}
		}
		fail("no push " + prefix);
		return null;
	}

	/** Both users on the server and a note thread between them, begun by me; returns its chat_key. */
	private String thread() throws Exception {
		// Both inserts must answer isSuccess 01 before the thread is written; friendWrite.do
		// returns the new chat_key that every later call and stored lookup uses.
		assertEquals("01", call("insertUser.do", "isSuccess", "user_id", me, "user_name", "철수"));
		assertEquals("01", call("insertUser.do", "isSuccess", "user_id", you, "user_name", "영희"));
		return call("friendWrite.do", "chat_key", "user_id", me, "friend_id", you, "friend_name", "영희", "memo", "처음 뵙겠습니다");
	}

	// ---- this device ----

	/** Runs the main looper until done holds (the app's tasks and the push thread post to it). */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		// The condition is checked after each idle, so work that another thread posted in the
		// meantime runs before the check; the wait lasts about ten seconds in all.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail(what);
	}

	/** The chat with the other user, with the extras HomeActivity's viewChat event puts in. */
	private ActivityController<ChatActivity> openChat(String seq) {
		// seq carries the chat_key, and to_user_name supplies the name shown in the chat title and
		// in incoming bubbles.
		Intent it = new Intent(app, ChatActivity.class);
		it.putExtra("seq", seq);
		it.putExtra("mode", "FRIEND");
		it.putExtra("to_user_id", you);
		it.putExtra("to_user_name", "영희");
		it.putExtra("fileName", "");
		return Robolectric.buildActivity(ChatActivity.class, it).setup();
	}

	/** What the host reports as the top activity (Robolectric keeps no task list of its own). */
	private void top(Class<? extends Activity> cls) {
		// The push tests set this before each push, and switch it to HomeActivity once the chat
		// should no longer count as open.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, cls);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		tasks.add(task);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	private ServiceController<MessageService> startService() {
		// startCommand with flags 0 and start id 1 runs onStartCommand after create, and the
		// controller is kept so tearDown can destroy it.
		ServiceController<MessageService> s = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		services.add(s);
		return s;
	}

	static int rows(ChatActivity chat) {
		// The number of rows in the chat's adapter, which the tests treat as the number of
		// messages shown.
		return chat.getListView().getAdapter().getCount();
	}

	static ChatMsgVo row(ChatActivity chat, int i) {
		return (ChatMsgVo) chat.getListView().getAdapter().getItem(i);
	}

	/** The row as the list draws it. */
	static View bubble(ChatActivity chat, int i) {
		ListView list = chat.getListView();
		// getView without a convertView inflates a new row, so the bubble can be inspected without
		// laying out the list.
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private ArrayList<ChatMsgVo> stored(String key) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("chat_key", key);
		// Queries the app's local database directly by chat_key, to check what was stored whatever
		// the list shows.
		return app.mDbManager.getMessageList(hm);
	}

	static Intent nextStarted(Activity a) throws InterruptedException {
		// The one-element array lets the lambda keep the intent it found; getNextStartedActivity
		// removes the intent from the queue, so it has to be captured on the first hit.
		Intent[] next = new Intent[1];
		await("nothing started", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	// ---- jobs ----

	@Test
	public void messageSentFromTheChatReachesTheOtherUser() throws Exception {
		String key = thread();
		Channel yours = queueOf(you);
		ChatActivity chat = openChat(key).get();
		assertEquals("영희님과의 대화", text(chat.getWindow().getDecorView(), R.id.chat_user_name));

		// An empty send shows a toast and adds no row. A real send clears the box, shows a text
		// bubble with its image view gone, stores the row with me as sender, and pushes
		// CHAT|key^sender^text to the other user's queue.
		chat.findViewById(R.id.msg_send_btn).performClick();
		assertEquals("메세지를 입력 하세요!!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(chat));

		((EditText) chat.findViewById(R.id.message_txt)).setText("안녕 영희");
		chat.findViewById(R.id.msg_send_btn).performClick();
		assertEquals("", ((EditText) chat.findViewById(R.id.message_txt)).getText().toString());
		View mine = bubble(chat, 0);
		assertEquals("안녕 영희", text(mine, R.id.txt_chat_msg_my));
		assertEquals(View.GONE, mine.findViewById(R.id.txt_chat_img_my).getVisibility());
		assertEquals(me, stored(key).get(0).getFrom_user_id());
		assertEquals("CHAT|" + key + "^" + me + "^안녕 영희", nextPush(yours, you, "CHAT|" + key + "^" + me + "^안녕"));

		// Back asks for confirmation first; confirming starts AdChatActivity and finishes the
		// chat.
		chat.onBackPressed();
		AlertDialog bye = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("대화를 종료합니다", shadowOf(bye).getMessage().toString());
		bye.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AdChatActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		assertTrue(chat.isFinishing());
	}

	@Test
	public void pushShowsInTheOpenChatOrAsANotification() throws Exception {
		String key = thread();
		ActivityController<ChatActivity> c = openChat(key);
		ChatActivity chat = c.get();
		top(ChatActivity.class);
		// Sent before the service runs: it waits in my queue.
		assertEquals("01", call("insertChatMsg.do", "isSuccess", "chat_key", key, "from_user_id", you, "to_user_id", me, "file_name", "", "memo", "반가워요"));
		// The message was sent before the service started, so it waits in my queue and arrives
		// when consumption begins. With ChatActivity on top it becomes a row, is stored with type
		// 0, and posts no notification.
		startService();

		await("message in the open chat", () -> rows(chat) == 1);
		assertEquals(you, row(chat, 0).getFrom_user_id());
		View yours = bubble(chat, 0);
		assertEquals("반가워요", text(yours, R.id.txt_chat_msg_you));
		assertEquals("영희", text(yours, R.id.chat_name_you));
		assertEquals(you, stored(key).get(0).getFrom_user_id());
		assertEquals(0, stored(key).get(0).getType());
		assertTrue(notifications().isEmpty());

		// After pause and stop, with HomeActivity reported on top, a push only stores a row and
		// posts a notification. The list keeps its one row until restart and resume bring in the
		// second.
		c.pause().stop();
		top(HomeActivity.class);
		assertEquals("01", call("insertChatMsg.do", "isSuccess", "chat_key", key, "from_user_id", you, "to_user_id", me, "file_name", "", "memo", "어디예요?"));
		await("chat notification", () -> notifications().size() == 1);
		Notification n = notifications().get(0);
		assertEquals("메세지가 있습니다", shadowOf(n).getContentTitle().toString());
		// The notification's PendingIntent opens HomeActivity with mode FRIEND_NOTI rather than
		// opening the chat itself.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("FRIEND_NOTI", open.getStringExtra("mode"));
		assertEquals("어디예요?", stored(key).get(1).getMemo());
		assertEquals(1, rows(chat));
		c.restart().resume(); // back in the chat, the list is read again from the database
		await("both messages", () -> rows(chat) == 2);
		assertEquals("어디예요?", text(bubble(chat, 1), R.id.txt_chat_msg_you));

		// sendNotice.do arrives over the same queue and becomes a second notification, whose
		// intent opens NoticeMsgActivity.
		assertEquals("01", call("sendNotice.do", "isSuccess", "user_id", me));
		await("notice notification", () -> notifications().size() == 2);
		Notification notice = notifications().get(1);
		assertEquals("전체공지 메세지가 있습니다", shadowOf(notice).getContentTitle().toString());
		assertEquals(NoticeMsgActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void restartAlarmStartsTheServiceAgain() throws Exception {
		// Only created, not started: the repeating alarm checked below, every 10000 ms with the
		// restart action, is already scheduled at this point.
		ServiceController<MessageService> s = Robolectric.buildService(MessageService.class).create();
		services.add(s);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(10000, alarm.getIntervalMs());
		assertEquals(RestartReceiver.ACTION_RESTART_SERVICE, shadowOf(alarm.operation).getSavedIntent().getAction());

		// Sending the alarm's PendingIntent delivers the restart action, and after idling, the
		// next started service must be MessageService.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void photoFromTheChatCostsThirtyPointsAndReachesTheOtherUser() throws Exception {
		String key = thread();
		Channel yours = queueOf(you);
		ActivityController<ChatActivity> c = openChat(key);
		ChatActivity chat = c.get();
		chat.findViewById(R.id.img_send_btn).performClick();
		ChatPhotoActivity photo = Robolectric.buildActivity(ChatPhotoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		// Right after thread(), the label shows 70 points once getPoint answers; a photo costs 30,
		// which leaves the 40 checked at the end.
		await("my points", () -> "My Point : 70".equals(text(photo.getWindow().getDecorView(), R.id.user_chat_point)));

		// Pick from the gallery, then the crop tool (it crops the copy it is given in place).
		photo.findViewById(R.id.btn_p_save).performClick();
		// The gallery pick is answered with a file URI to a real 400 by 300 JPEG. The crop result
		// intent is empty, so the bitmap in sendFile must come from the file the screen handed to
		// the crop tool.
		Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals("image/*", pick.getType());
		File picked = File.createTempFile("picked", ".jpg");
		picked.deleteOnExit();
		Files.write(picked.toPath(), jpeg(400, 300));
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		shadowOf(Looper.getMainLooper()).idle();
		Intent crop = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((ImageView) photo.findViewById(R.id.sendFile)).getDrawable() instanceof BitmapDrawable);

		// Earlier started intents are cleared so that nextStarted returns only the one started by
		// the send button.
		shadowOf(photo).clearNextStartedActivities();
		photo.findViewById(R.id.btn_c_save).performClick();
		Intent back = nextStarted(photo);
		assertTrue(photo.isFinishing());
		// The returned intent is delivered to the chat that is already open, and the photo row
		// appears once the background work posts back.
		c.newIntent(back);
		await("photo bubble", () -> rows(chat) == 1);
		View mine = bubble(chat, 0);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.txt_chat_img_my).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.txt_chat_msg_my).getVisibility());
		String memo = row(chat, 0).getMemo();
		// The memo is [FILE] followed by the thumbnail URL; the thumbnail is 150 wide, and the
		// same URL without thum/crop_ gives the 400-wide original.
		assertTrue(memo, memo.startsWith("[FILE]" + TalkApplication.HOME_URL));
		assertEquals(memo, stored(key).get(0).getMemo());

		assertEquals("CHAT|" + key + "^" + me + "^" + memo, nextPush(yours, you, "CHAT|" + key + "^" + me + "^[FILE]"));
		assertEquals(150, image(get(memo.substring("[FILE]".length()))).getWidth());
		assertEquals(400, image(get(memo.substring("[FILE]".length()).replace("thum/crop_", ""))).getWidth());
		// 70 minus the 30 for the photo leaves 40.
		assertEquals("40", point(me));
	}

	@Test
	public void photoFromTheOtherUserOpensFullSizeAndSavesToDownload() throws Exception {
		String key = thread();
		ChatActivity chat = openChat(key).get();
		top(ChatActivity.class);
		startService();
		// The other user uploads to insertChatMsg.json with user_point 30; the push is shown as a
		// photo, so the text view is hidden and the image view is visible.
		assertEquals("01", upload("insertChatMsg.json", "isSuccess", jpeg(320, 240), "chat_key", key, "from_user_id", you,
				"to_user_id", me, "memo", "FILE전송", "user_point", "30"));

		await("photo in the open chat", () -> rows(chat) == 1);
		View yours = bubble(chat, 0);
		assertEquals(View.GONE, yours.findViewById(R.id.txt_chat_msg_you).getVisibility());
		ImageView img = (ImageView) yours.findViewById(R.id.txt_chat_img_you);
		assertEquals(View.VISIBLE, img.getVisibility());
		img.performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		String thumb = view.getStringExtra("fileName");
		// Tapping the image passes the thumbnail URL, under this device's upload folder, as
		// fileName; the viewer must still end up showing the 320-wide original.
		assertTrue(thumb, thumb.contains("/upload/talk/" + me + "/thum/crop_"));

		ChatPhotoViewActivity viewer = Robolectric.buildActivity(ChatPhotoViewActivity.class, view).setup().get();
		ImageView full = (ImageView) viewer.findViewById(R.id.viewFile);
		await("full-size photo", () -> full.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 320);
		File download = new File(Environment.getExternalStorageDirectory(), "Download"); // a device has it
		download.mkdirs();
		// Saving writes a PNG whose name starts with FC_ into the Download folder created above,
		// and exactly one such non-empty file must appear.
		viewer.findViewById(R.id.btn_view_down).performClick();
		assertEquals("Download 폴더에 저장 완료", ShadowToast.getTextOfLatestToast());
		File[] saved = download.listFiles((d, name) -> name.startsWith("FC_") && name.endsWith(".png"));
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
	}

	@Test
	public void pointsGivenInTheChatMoveOnTheServerWithinMyBalance() throws Exception {
		String key = thread();
		ChatActivity chat = openChat(key).get();
		chat.findViewById(R.id.chat_point_submit).performClick();
		PointWriteActivity give = Robolectric.buildActivity(PointWriteActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		await("my points", () -> "My Point : 70".equals(text(give.getWindow().getDecorView(), R.id.user_point_now)));
		SeekBar bar = (SeekBar) give.findViewById(R.id.seekBar1);
		// The seek bar's maximum equals the balance, 70.
		assertEquals(70, bar.getMax());

		((EditText) give.findViewById(R.id.point_write_str)).setText("71");
		give.findViewById(R.id.btn_chat_point_write).performClick();
		assertEquals("포인트 부족 포인트를 충전하세요!!", ShadowToast.getTextOfLatestToast());
		assertFalse(give.isFinishing());
		((EditText) give.findViewById(R.id.point_write_str)).setText("99999999999");
		give.findViewById(R.id.btn_chat_point_write).performClick();
		assertEquals("포인트 부족 포인트를 충전하세요!!", ShadowToast.getTextOfLatestToast());
		assertFalse(give.isFinishing());

		// Moving the bar writes its progress into the amount box, so 25 is sent: the sender drops
		// from 70 to 45 and the receiver rises by 25 to 125.
		bar.setProgress(25);
		assertEquals("25", ((EditText) give.findViewById(R.id.point_write_str)).getText().toString());
		give.findViewById(R.id.btn_chat_point_write).performClick();
		await("sent", give::isFinishing);
		assertEquals("포인트 전송 완료", ShadowToast.getTextOfLatestToast());
		assertEquals("45", point(me));
		assertEquals("125", point(you));
	}

	// ---- rules and error paths ----

	@Test
	public void pushFromAThirdUserIsStoredButNotAddedToThisChat() throws Exception {
		String key = thread();
		String them = newId();
		// Recorded so that tearDown also deletes the queue the server creates for this third user.
		queues.add(them);
		assertEquals("01", call("insertUser.do", "isSuccess", "user_id", them, "user_name", "민수"));
		// The third user's thread with me gets its own chat_key; its push must be stored under
		// that key but kept out of the open chat, whose seq is the first key.
		String theirKey = call("friendWrite.do", "chat_key", "user_id", them, "friend_id", me, "friend_name", "철수", "memo", "민수예요");
		ChatActivity chat = openChat(key).get();
		top(ChatActivity.class);
		assertEquals("01", call("insertChatMsg.do", "isSuccess", "chat_key", key, "from_user_id", you, "to_user_id", me, "file_name", "", "memo", "나야"));
		startService();

		// The pushes come in order, so once mine is shown the third user's has been handled.
		await("message in the open chat", () -> rows(chat) >= 1);
		assertEquals(1, rows(chat));
		assertEquals("나야", row(chat, 0).getMemo());
		assertEquals(1, stored(theirKey).size());
		assertEquals(them, stored(theirKey).get(0).getFrom_user_id());
		assertEquals("민수예요", stored(theirKey).get(0).getMemo());
	}

	@Test
	public void aBrokenPushDoesNotStopTheOnesAfterIt() throws Exception {
		String key = thread();
		ChatActivity chat = openChat(key).get();
		top(ChatActivity.class);
		// A malformed CHAT push is published straight to my queue ahead of the real message; the
		// consumer must get past it and still show the message that follows.
		queueOf(me).basicPublish("PUSH", "TO:" + me, null, "CHAT|x".getBytes(StandardCharsets.UTF_8));
		assertEquals("01", call("insertChatMsg.do", "isSuccess", "chat_key", key, "from_user_id", you, "to_user_id", me, "file_name", "", "memo", "반가워요"));
		startService();

		await("message after the broken push", () -> rows(chat) == 1);
		assertEquals("반가워요", row(chat, 0).getMemo());
	}

	@Test
	public void photoNeedsAPictureAndThirtyPoints() throws Exception {
		String key = thread();
		ChatActivity chat = openChat(key).get();
		chat.findViewById(R.id.img_send_btn).performClick();
		Intent toPhoto = shadowOf(chat).getNextStartedActivity();
		ChatPhotoActivity photo = Robolectric.buildActivity(ChatPhotoActivity.class, toPhoto).setup().get();
		await("my points", () -> "My Point : 70".equals(text(photo.getWindow().getDecorView(), R.id.user_chat_point)));
		// Sending with no picture chosen shows the file prompt toast.
		photo.findViewById(R.id.btn_c_save).performClick();
		assertEquals("파일을 선택 하세요!!", ShadowToast.getTextOfLatestToast());

		// Giving 50 away leaves 20, below the 30 a photo costs, so a second photo screen built
		// from the same intent refuses to send and the balance stays at 20.
		assertEquals("01", call("pointWrite.do", "isSuccess", "user_id", me, "to_user_id", you, "user_point", "50"));
		ChatPhotoActivity poor = Robolectric.buildActivity(ChatPhotoActivity.class, toPhoto).setup().get();
		await("my points", () -> "My Point : 20".equals(text(poor.getWindow().getDecorView(), R.id.user_chat_point)));
		poor.findViewById(R.id.btn_c_save).performClick();
		assertEquals("포인트 부족 포인트를 충전하세요!!", ShadowToast.getTextOfLatestToast());
		assertFalse(poor.isFinishing());
		assertEquals("20", point(me));
	}

	@Test
	public void sendingWhileMyPointsAreUnknownSaysTooFewPoints() throws Exception {
		// Not signed up, so getPoint never gives a number: the same as tapping before it answers.
		Intent it = new Intent(app, PointWriteActivity.class);
		// seq 1 names no real thread, and the intent carries no to_user_name; the same intent is
		// later retargeted to ChatPhotoActivity, whose send gives the same toast.
		it.putExtra("seq", "1");
		it.putExtra("to_user_id", you);
		PointWriteActivity give = Robolectric.buildActivity(PointWriteActivity.class, it).setup().get();
		((EditText) give.findViewById(R.id.point_write_str)).setText("10");
		give.findViewById(R.id.btn_chat_point_write).performClick();
		assertEquals("포인트 부족 포인트를 충전하세요!!", ShadowToast.getTextOfLatestToast());
		// ShadowToast.showedToast searches every toast shown so far, so this wait succeeds once
		// the failed lookup has toasted, even if other toasts follow.
		await("point lookup refused", () -> ShadowToast.showedToast("오류!!"));
		give.findViewById(R.id.btn_chat_point_write).performClick();
		assertEquals("포인트 부족 포인트를 충전하세요!!", ShadowToast.getTextOfLatestToast());

		it.setClass(app, ChatPhotoActivity.class);
		ChatPhotoActivity photo = Robolectric.buildActivity(ChatPhotoActivity.class, it).setup().get();
		photo.findViewById(R.id.btn_c_save).performClick();
		assertEquals("포인트 부족 포인트를 충전하세요!!", ShadowToast.getTextOfLatestToast());
	}
}
