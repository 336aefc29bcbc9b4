/*
 * Turns broadcasts sent inside the app into a string map and passes it to the ReceiverEvent given
 * to the constructor. A "com.talktalk.MESSAGE" broadcast, as sent by
 * MessageService.sendMsgBroadcast, becomes type MSG with the sender and the text. A
 * "com.talktalk.RELOAD" broadcast puts its reload extra under type. Intents without extras are
 * dropped.
 */
package com.rennovan.lip.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rennovan.lip.TalkApplication;

import java.util.HashMap;

public class MessageReceiver extends BroadcastReceiver {

	private static final String DEBUG_TAG = "##MessageReceiver";

	private Context mContext;

	private TalkApplication superApp;

	private static final int NOTIFY_1 = 0x1001;

	private NotificationManager mNotiManager = null;

	private ReceiverEvent mReceiverEvent;

	/**
	 * <pre>
	 * 기    능 : 생성자
	 * 변    수 : ReceiverEvent receiverEvent : 수신결과값을 받기위한 변수(receiverEvent.onMyEvent(Map<String, String> receiverMap) 
	 * </pre>
	 */
	public MessageReceiver(ReceiverEvent receiverEvent) {
		// May be null; onReceive then still builds the map but delivers nothing.
		mReceiverEvent = receiverEvent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		this.mContext = context;
		// The cast needs the application object to be a TalkApplication, otherwise it throws
		// ClassCastException.
		this.superApp = (TalkApplication) context.getApplicationContext();
		HashMap<String, String> receiverMap = new HashMap<String, String>();
		String action = intent.getAction();
		
		Bundle extras = intent.getExtras();
		// Without extras no callback fires, even for a known action.
		if (extras == null)
			return;
		
		if ("com.talktalk.MESSAGE".equals(action)) {
			String msgUser = (String) extras.get("msgUser");
			String msgText = (String) extras.get("msgText");
			Log.d(DEBUG_TAG, "#### msgUser : " + msgUser);
			Log.d(DEBUG_TAG, "#### msgText : " + msgText);
			
			receiverMap.clear();
			receiverMap.put("type", "MSG");
			receiverMap.put("msgUser", msgUser);
			receiverMap.put("msgText", msgText);
		} else if ("com.talktalk.RELOAD".equals(action)) {
			String reload = (String) extras.get("reload");

			receiverMap.clear();
			// type holds the extra's own value, or null if the extra is missing, since HashMap
			// accepts null values.
			receiverMap.put("type", reload);
		}

		// A new map is built per broadcast. An unknown action that carries extras arrives here
		// with an empty map, so listeners must handle a missing "type".
		if (mReceiverEvent != null)
			mReceiverEvent.onMyEvent(receiverMap);
	}
}
