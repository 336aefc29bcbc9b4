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
		new NaoJson(h, API + "noSuchApi.json", app, false, 100).execute(clientPara("user_id", "x"));
		assertEquals(NaoJson.TYPE_TARGET_ERROR, h.await().what);
	}

	@Test
	public void naoUnreachableServerIsErrorCode() throws Exception {
		Capture h = new Capture();
		new Nao(h, "http://127.0.0.1:1/api/talk/insertUser.do", app, 100).execute(new HashMap());
		assertEquals(Nao.TYPE_TARGET_ERROR, h.await().what);
	}

	@Test
	public void naoFileUploadsPhoto() throws Exception {
		String id = UUID.randomUUID().toString();
		HashMap<String, String> user = new HashMap<String, String>();
		user.put("user_id", id);
		Capture insert = new Capture();
		new Nao(insert, API + "insertUser.do", app, 100).execute(user);
		insert.await();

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
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Capture h = new Capture();
		new NaoFile(h, API + "userPhotoWrite.json", activity, "100").execute(map);
		Message msg = h.await();
		assertEquals(100, msg.what);
		assertEquals("01", Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"));
		assertTrue(Util.jsonParser(msg.obj.toString(), "Result", "file_name").endsWith(".jpg"));
	}
}
