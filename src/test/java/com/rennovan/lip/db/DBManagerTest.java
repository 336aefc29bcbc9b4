/*
 * Checks the local chat store on app.mDbManager. Rows written with setMessage come back by
 * chat_key, both directly and through a DBao task that hands the list to a Handler. deleteMsg
 * drops every row of one key and leaves the others.
 */
package com.rennovan.lip.db;

import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.rennovan.lip.ServerTestSupport.Capture;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.vo.ChatMsgVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	private final TalkApplication app = (TalkApplication) RuntimeEnvironment.getApplication();

	/**
	 * Builds a row with every field set except type; rows read back carry 1 or 0 depending on the
	 * sender.
	 */
	private static ChatMsgVo msg(String key, String from, String to, String memo) {
		ChatMsgVo vo = new ChatMsgVo();
		vo.setChat_key(key);
		vo.setFrom_user_id(from);
		vo.setTo_user_id(to);
		vo.setMemo(memo);
		vo.setFile_name("");
		vo.setReg_date("2026-01-01 10:00:00");
		return vo;
	}

	@Test
	public void storesAndReadsBackChatByKeyThroughDBao() throws Exception {
		// Two rows share key k1, one from the app's own id and one to it; the k2 row must not show
		// up in the k1 read.
		app.mDbManager.setMessage(msg("k1", app.getMyId(), "you", "안녕"));
		app.mDbManager.setMessage(msg("k1", "you", app.getMyId(), "hi"));
		app.mDbManager.setMessage(msg("k2", "other", app.getMyId(), "elsewhere"));

		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("chat_key", "k1");
		Capture h = new Capture();
		// DBao runs the query in the background and sends the list in a Message whose what is 100,
		// parsed from the string given here.
		new DBao(h, app, "100").execute(hm);
		Message m = h.await();
		assertEquals(100, m.what);
		ArrayList<ChatMsgVo> list = (ArrayList<ChatMsgVo>) m.obj;
		assertEquals(2, list.size());
		// Rows come back in insert order; type is 1 for the row sent by getMyId() and 0 for the
		// reply.
		assertEquals("안녕", list.get(0).getMemo());
		assertEquals(1, list.get(0).getType());
		assertEquals("hi", list.get(1).getMemo());
		assertEquals(0, list.get(1).getType());
	}

	@Test
	public void deleteMsgRemovesOnlyThatChat() {
		app.mDbManager.setMessage(msg("a", "x", "y", "1"));
		app.mDbManager.setMessage(msg("b", "x", "y", "2"));
		app.mDbManager.deleteMsg("a");
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("chat_key", "a");
		// Key a is empty after deleteMsg, while b keeps its one row.
		assertEquals(0, app.mDbManager.getMessageList(hm).size());
		hm.put("chat_key", "b");
		assertEquals(1, app.mDbManager.getMessageList(hm).size());
	}
}
