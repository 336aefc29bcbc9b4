/*
 * Registers at most once per process a broadcast receiver that logs the result code of sent SMS
 * messages. The static field and the synchronized check keep repeated init calls from adding more
 * receivers.
 */
package org.fenmevex.moml.core.framework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Process-wide set-up for the device object, done once: a receiver for the "SMS_SENT" broadcast
 * that device.sms(number, msg, 'background') asks for, which logs whether each message went out.
 */
public final class DeviceSetup {
	private static BroadcastReceiver smsSentReceiver;

	private DeviceSetup() {
	}

	public static synchronized void init(Context context) {
		if (smsSentReceiver == null) {
			smsSentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					int code = getResultCode();
					if (code == Activity.RESULT_OK) {
						Log2.info("MOML", "sms sent");
					} else {
						Log2.warn("MOML", "sms not sent, result code " + code);
					}
				}
			};
			// The receiver is registered on the application context, so it outlives the activity
			// that called init.
			context.getApplicationContext().registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"));
		}
	}
}
