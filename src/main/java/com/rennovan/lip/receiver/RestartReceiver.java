/*
 * Restarts MessageService each time the repeating alarm set by MessageService.registerRestartAlarm
 * delivers ACTION_RESTART_SERVICE. Broadcasts with any other action are ignored.
 */
package com.rennovan.lip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennovan.lip.service.MessageService;

public class RestartReceiver extends BroadcastReceiver {

	private static final String DEBUG_TAG 				= "##RestartReceiver";

	/** RestartReceiver Action */
	public static final String ACTION_RESTART_SERVICE	= "RestartReceiver.restart";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// If the service is already running, startService only reaches onStartCommand, which
		// reconnects just when the connection is down.
		if (action.equals(ACTION_RESTART_SERVICE)) {
			Intent i = new Intent(context, MessageService.class);
			context.startService(i);
		}
	}
}
