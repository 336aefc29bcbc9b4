/*
 * Runs WebChatActivity's three MOML pages, roomForm, roomList and chatForm, against the server
 * while the other user acts through call. Every test signs both users up first and afterwards
 * disconnects both, so no room membership carries into the next test. Page state is read with
 * runScript under root.page and the current page with getPageName. Input goes to the Android
 * widget sitting last inside each control. Server-side effects are checked by asking the server,
 * mostly as the other user, e.g. for a room's member count.
 */
package com.rennovan.lip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.rennovan.lip.activity.MessageWriteActivity;
import com.rennovan.lip.activity.WebChatActivity;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.rennovan.lip.ChatTest.await;
import static com.rennovan.lip.ChatTest.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web chat's open rooms (WebChatActivity and moml/webchatInfo.xml) between this device and
 * another user who lives only on the server stand-in: the test signs the other user up and has
 * them create, enter, write in and leave rooms over plain HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class WebChatTest {

	private final TalkApplication app = (TalkApplication) RuntimeEnvironment.getApplication();
	private final String me = app.getMyId();
	/**
	 * A fresh id per test, so the other user starts with no rooms.
	 */
	private final String you = ChatTest.newId();
	private ActivityController<WebChatActivity> controller;
	private MOMLView view;

	@Before
	public void signUp() throws Exception {
		assertEquals("01", call("insertUser.do", "isSuccess", "user_id", me, "user_name", "철수"));
		assertEquals("01", call("insertUser.do", "isSuccess", "user_id", you, "user_name", "영희"));
	}

	/** Neither user stays in the web chat on the server. */
	@After
	public void leave() throws Exception {
		// Results go unchecked here, since a test may already have disconnected the user.
		call("webChatDisconnect.do", "isSuccess", "user_id", me);
		call("webChatDisconnect.do", "isSuccess", "user_id", you);
	}

	/** The web chat as Home's openChatForm starts it, at its first page. */
	private WebChatActivity open() throws Exception {
		// Built with a bare Intent carrying no extras.
		controller = Robolectric.buildActivity(WebChatActivity.class, new Intent(app, WebChatActivity.class)).setup();
		WebChatActivity chat = controller.get();
		view = (MOMLView) ((ViewGroup) chat.findViewById(R.id.momlViewCard)).getChildAt(0);
		awaitPage("roomForm", "createBtn");
		return chat;
	}

	/** Waits until the page has drawn the element. */
	private void awaitPage(String page, String id) throws InterruptedException {
		await(page + " not shown", () -> view.findUIObject("root.page." + id) != null);
		// Besides the element being drawn, the named page must be the current one.
		assertEquals(page, MOMLHelper.runFunction(view.getRoot(), "function.root.getPageName"));
	}

	/** The Android view inside a MOML control. */
	private View inner(String id) {
		ViewGroup control = (ViewGroup) view.findUIObject("root.page." + id).getFrameLayout();
		// The control's own widget is taken as its last child, e.g. the EditText of an EDIT or the
		// button of a BUTTON.
		return control.getChildAt(control.getChildCount() - 1);
	}

	private String text(String path) {
		return view.getRoot().runScript("root.page." + path);
	}

	private ListView list(String id) {
		MOMLUIObject list = view.findUIObject("root.page." + id);
		// The Android ListView inside the MOML list; its child count is the number of rows drawn.
		return ((MOMLUIList) list.getFrameLayout()).listView;
	}

	/** Types into an EDIT and clicks a BUTTON of the page. */
	private void type(String edit, String text, String button) {
		((EditText) inner(edit)).setText(text);
		inner(button).performClick();
		// Runs what the click posted to the main looper before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates a room from the first page; returns its seq on the server. */
	private String createRoom(String title) throws Exception {
		type("title", title, "createBtn");
		awaitPage("chatForm", "msgs");
		// roomSeq is the user variable the chat page holds for the room it entered.
		return view.getRoot().runScript("userVariable.roomSeq");
	}

	/** The other user in a room of their own, with a first message; returns its seq. */
	private String roomOfYours(String title) throws Exception {
		// The reply's room_seq field is the new room's seq, used to write in it and to check it.
		String seq = call("webChatRoomWrite.do", "room_seq", "user_id", you, "title", title);
		assertEquals("01", call("webChatMsgWrite.do", "isSuccess", "user_id", you, "room_seq", seq, "memo", "어서 오세요"));
		return seq;
	}

	/** The room's messages as the server gives them to the user (a JSON array, newest first). */
	private String messages(String user, String seq) throws Exception {
		// Posts the form body directly and returns the list field of the reply; a room with no
		// messages gives [].
		return ChatTest.reply("getWebChatMsgList.json", "application/x-www-form-urlencoded",
				("user_id=" + user + "&room_seq=" + seq).getBytes("UTF-8"), "list");
	}

	/** How many are in the room, as the other user (who is in it) reads it. */
	private String members(String seq) throws Exception {
		// user_count of the message list reply is the room's member count, as a string.
		return call("getWebChatMsgList.json", "user_count", "user_id", you, "room_seq", seq);
	}

	/** The row of the room list that shows the title, or -1. */
	private int rowOf(String title) {
		// Scans only the rows the ListView has drawn.
		for (int i = 0; i < list("rooms").getChildCount(); i++) {
			if (title.equals(text("rooms.items[" + i + "].title.text"))) {
				return i;
			}
		}
		return -1;
	}

	/** The page's chat is read again every 3 seconds. */
	private void poll() {
		// Advances the looper clock by one poll interval, so the next reload is due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	// ---- jobs ----

	@Test
	public void roomMadeHereIsEnteredByAnotherUserAndEachSeesTheOthersMessages() throws Exception {
		WebChatActivity chat = open();
		String seq = createRoom("주말 등산");
		assertEquals("주말 등산", text("head.text"));
		// The chat page must make the window resize for the soft keyboard; the mask keeps only the
		// adjust bits of softInputMode.
		assertEquals("softKeyboardUp", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
				chat.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
		assertEquals("01", call("webChatRoomIn.do", "isSuccess", "user_id", you, "room_seq", seq));
		// Both the creator and the other user who joined are counted.
		assertEquals("2", members(seq));

		assertEquals("01", call("webChatMsgWrite.do", "isSuccess", "user_id", you, "room_seq", seq, "memo", "안녕하세요"));
		poll();
		// One poll brings the other user's message, the only one so far.
		assertEquals(1, list("msgs").getChildCount());
		assertEquals("영희", text("msgs.items[0].name.text"));
		assertEquals("안녕하세요", text("msgs.items[0].memo.text"));
		assertEquals("2명", text("members.text"));

		type("input", "반가워요", "sendBtn");
		// Sending clears the input and puts the message at the top without waiting for a poll.
		assertEquals("", ((EditText) inner("input")).getText().toString());
		assertEquals(2, list("msgs").getChildCount());
		assertEquals("newest first", "반가워요", text("msgs.items[0].memo.text"));
		String yours = messages(you, seq);
		// The other user's copy lists the new message before the older one and names this user as
		// its writer.
		assertTrue(yours, yours.indexOf("반가워요") < yours.indexOf("안녕하세요") && yours.contains("\"user_id\":\"" + me + "\""));
	}

	@Test
	public void roomListShowsTheOpenRoomsAndATapEntersOne() throws Exception {
		String seq = roomOfYours("퇴근길 수다");
		open();
		inner("listBtn").performClick();
		awaitPage("roomList", "rooms");
		int row = rowOf("퇴근길 수다");
		assertTrue("the room is listed", row >= 0);
		// Only the other user is in the room before the tap.
		assertEquals("1명", text("rooms.items[" + row + "].users.text"));

		list("rooms").getChildAt(row).performClick();
		awaitPage("chatForm", "msgs");
		assertEquals("퇴근길 수다", text("head.text"));
		// The tap enters the room, so the server now counts two.
		assertEquals("2", members(seq));
		assertEquals("어서 오세요", text("msgs.items[0].memo.text"));
		HomeTest.assertNoErrorDialog();
	}

	@Test
	public void tapOnAMessageWritesANoteToItsSenderButNotToOneself() throws Exception {
		WebChatActivity chat = open();
		String seq = createRoom("쪽지 테스트");
		call("webChatRoomIn.do", "isSuccess", "user_id", you, "room_seq", seq);
		call("webChatMsgWrite.do", "isSuccess", "user_id", you, "room_seq", seq, "memo", "쪽지 주세요");
		type("input", "제 글입니다", "sendBtn");
		// The own message is newest, so row 0 is this user's and row 1 the other user's.
		assertEquals("철수", text("msgs.items[0].name.text"));

		// Tapping the other user's message opens a note with both to_user_id and friend_id set to
		// their id.
		list("msgs").getChildAt(1).performClick();
		Intent it = shadowOf(chat).getNextStartedActivity();
		assertEquals(MessageWriteActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(you, it.getStringExtra("to_user_id"));
		assertEquals(you, it.getStringExtra("friend_id"));
		assertEquals("영희", it.getStringExtra("friend_name"));

		// Tapping one's own message only shows a toast and starts nothing.
		list("msgs").getChildAt(0).performClick();
		assertEquals("본인입니다", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	@Test
	public void backOnEachPageDoesWhatThePageSays() throws Exception {
		WebChatActivity chat = open();
		String seq = createRoom("뒤로 가기");
		call("webChatRoomIn.do", "isSuccess", "user_id", you, "room_seq", seq);

		// chatForm: asks, and "예" leaves the room for the room list
		chat.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("대화를 종료 하시겠습니까?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitPage("roomList", "rooms");
		// Leaving drops this user, so only the other user remains.
		assertEquals("1", members(seq));

		// roomList: disconnects, then the first page
		chat.onBackPressed();
		// A second disconnect answers 02, showing the back press already disconnected this user.
		assertEquals("no longer connected", "02", call("webChatDisconnect.do", "isSuccess", "user_id", me));
		// The return to roomForm is delayed, so half a second of looper time lets it run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		awaitPage("roomForm", "createBtn");

		// roomForm: leaves the web chat
		chat.onBackPressed();
		// On the first page back finishes the activity.
		assertTrue(chat.isFinishing());
	}

	@Test
	public void goingToTheBackgroundLeavesTheRoomThenTheChat() throws Exception {
		open();
		String seq = createRoom("잠깐 나감");
		call("webChatRoomIn.do", "isSuccess", "user_id", you, "room_seq", seq);

		// Pausing inside a room leaves it, shows a toast and drops to the room list.
		controller.pause();
		assertEquals("채팅방퇴장", ShadowToast.getTextOfLatestToast());
		assertEquals("1", members(seq));
		awaitPage("roomList", "rooms");

		// A second pause, now on the room list, disconnects from the web chat and returns to the
		// first page.
		controller.resume().pause();
		assertEquals("접속끊김", ShadowToast.getTextOfLatestToast());
		assertEquals("no longer connected", "02", call("webChatDisconnect.do", "isSuccess", "user_id", me));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		awaitPage("roomForm", "createBtn");
	}

	// ---- rules and refusals ----

	@Test
	public void emptyTitleOrMessageIsNotSent() throws Exception {
		open();
		// An empty title keeps the first page, so no room is created.
		type("title", "", "createBtn");
		assertEquals("no title, no room", "roomForm", MOMLHelper.runFunction(view.getRoot(), "function.root.getPageName"));

		String seq = createRoom("빈 글");
		type("input", "", "sendBtn");
		// An empty message reaches neither the adapter nor the server.
		assertEquals(0, list("msgs").getAdapter().getCount());
		assertEquals("[]", messages(me, seq));
	}

	@Test
	public void roomClosedWhileListedIsNotEnteredAndTheListIsReadAgain() throws Exception {
		String seq = roomOfYours("곧 닫힘");
		open();
		inner("listBtn").performClick();
		awaitPage("roomList", "rooms");
		int row = rowOf("곧 닫힘");
		// The room closes after the list was drawn, so its row is still shown.
		assertEquals("01", call("webChatRoomOut.do", "isSuccess", "user_id", you, "room_seq", seq));

		// Tapping the stale row keeps the list page and reloads it, after which the closed room is
		// gone.
		list("rooms").getChildAt(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("roomList", MOMLHelper.runFunction(view.getRoot(), "function.root.getPageName"));
		assertEquals(-1, rowOf("곧 닫힘"));
	}
}
