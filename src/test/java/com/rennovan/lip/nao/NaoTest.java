/*
 * Checks the app's three request helpers against the server: NaoJson posts a clientPara JSON body,
 * Nao posts a form map, and NaoFile uploads a file with form fields. Each answers a Handler, here
 * a Capture, with a Message. Its what is the caller's code on success, or the class's
 * TYPE_TARGET_ERROR when the endpoint is missing or the host cannot be reached.
 */
package com.rennovan.lip.nao;

import android.app.Activity;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.rennovan.lip.ServerTestSupport.Capture;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NaoTest {

	private static final String API = TalkApplication.HOME_URL + "api/talk/";

	private final TalkApplication app = (TalkApplication) RuntimeEnvironment.getApplication();

	/**
	 * Wraps keys and values given in turn under clientPara; ("user_id", "x") gives
	 * {"clientPara":{"user_id":"x"}}.
	 */
	private static JSONObject clientPara(String... kv) throws Exception {
		JSONObject para = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			para.put(kv[i], kv[i + 1]);
		}
		return new JSONObject().put("clientPara", para);
	}

	@Test
	public void naoJsonFailureIsErrorCode() throws Exception {
		Capture h = new Capture();
		// An endpoint the server does not have yields the error code instead of 100.
		new NaoJson(h, API + "noSuchApi.json", app, false, 100).execute(clientPara("user_id", "x"));
		assertEquals(NaoJson.TYPE_TARGET_ERROR, h.await().what);
	}

	@Test
	public void naoJsonRepliesKeepTheirOwnWhat() throws Exception {
		Capture user = new Capture();
		Capture point = new Capture();
		// Both requests run at once on the same endpoint, and each reply must keep its own code,
		// 300 or 400, so one Handler could tell them apart.
		NaoJson first = new NaoJson(user, API + "getPoint.json", app, false, 300);
		NaoJson second = new NaoJson(point, API + "getPoint.json", app, false, 400);
		first.execute(clientPara("user_id", "x"));
		second.execute(clientPara("user_id", "x"));
		assertEquals(300, user.await().what);
		assertEquals(400, point.await().what);
	}

	@Test
	public void naoUnreachableServerIsErrorCode() throws Exception {
		Capture h = new Capture();
		// Nothing listens on port 1 of the loopback address, so the connection is refused and the
		// error code comes back.
		new Nao(h, "http://127.0.0.1:1/api/talk/insertUser.do", app, 100).execute(new HashMap());
		assertEquals(Nao.TYPE_TARGET_ERROR, h.await().what);
	}

	/** The fields of a profile photo upload, as ConfigWriteActivity sends them. */
	private static HashMap<String, String> photoOf(String id) throws Exception {
		// Three bytes are enough, because the check is only that the file reaches the server,
		// which still names it .jpg.
		File photo = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_file", photo.getPath());
		map.put("user_id", id);
		for (String k : new String[] { "title", "user_name", "user_age", "user_area", "user_sex" }) {
			map.put(k, "");
		}
		return map;
	}

	@Test
	public void naoFileUploadsPhoto() throws Exception {
		String id = UUID.randomUUID().toString();
		HashMap<String, String> user = new HashMap<String, String>();
		user.put("user_id", id);
		Capture insert = new Capture();
		// Creates the user first so the upload refers to an existing account.
		new Nao(insert, API + "insertUser.do", app, 100).execute(user);
		insert.await();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Capture h = new Capture();
		// This constructor takes an Activity and the success code as a string, here "100".
		new NaoFile(h, API + "userPhotoWrite.json", activity, "100").execute(photoOf(id));
		Message msg = h.await();
		assertEquals(100, msg.what);
		assertEquals("01", Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"));
		assertTrue(Util.jsonParser(msg.obj.toString(), "Result", "file_name").endsWith(".jpg"));

		Capture refused = new Capture();
		// The same upload to a missing endpoint gives NaoFile's error code.
		new NaoFile(refused, API + "noSuchApi.json", activity, "100").execute(photoOf(id));
		assertEquals(NaoFile.TYPE_TARGET_ERROR, refused.await().what);
	}
}
