/*
 * Gives tests a Handler on the main looper that keeps the first message a task posts, plus a wait
 * that idles the looper until it comes.
 */
package com.rennovan.lip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Collects what the app's network and database tasks post to their Handler, running the main
 * looper until the message arrives. The tests talk to the server stand-in started by .ci/run
 * (stubs/server/LipServer.java) at TalkApplication.HOME_URL.
 */
public class ServerTestSupport {

	public static class Capture extends Handler {
		public Message message;

		public Capture() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (message == null) {
				// Later messages are ignored; the first is copied with Message.obtain because the
				// looper recycles the original after handleMessage returns.
				message = Message.obtain(msg);
			}
		}

		public Message await() throws InterruptedException {
			// Up to 20 seconds of wall time, idling the looper every 20 ms so a posted message
			// gets dispatched.
			long end = System.currentTimeMillis() + 20000;
			while (message == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertNotNull("no message from the task", message);
			return message;
		}
	}
}
