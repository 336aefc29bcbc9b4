/*
 * Handler that turns download messages into manager state and progress-screen messages. It writes
 * the manager's updating flag and calls its listener directly. It forwards messages only to a
 * ProgressActivity that exists at that moment. Other what values are ignored.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Message;

/**
 * Receives the downloads of resource files (ResourceDownloader2, modes 2 and 4): each stored file
 * (33) ticks the progress screen if one is open, a failed file (31 or -1) ends the update and
 * tells the listener, and the end of the list (34) ends the update and closes the progress
 * screen.
 */
final class UpdateHandler extends Handler
{
	private ResourceManager2 manager;
	
	UpdateHandler(ResourceManager2 manager)
	{
		this.manager = manager;
	}
	
	private static void sendProgress(int what)
	{
		// Ticks and the close message are dropped when no progress screen is open or it has no
		// handler yet.
		if (ProgressActivity.getActivity() != null && ProgressActivity.getHandler() != null)
		{
			ProgressActivity.getHandler().sendEmptyMessage(what);
		}
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 33:
				// 1 is the progress screen's tick.
				sendProgress(1);
				break;
				
			case 31:
			case -1:
				// A failure does not close the progress screen; only 34 sends the close message.
				manager.updating = false;
				if (manager.listener != null)
				{
					manager.listener.onFailed();
				}
				break;
				
			case 34:
				manager.updating = false;
				// 110 closes the progress screen.
				sendProgress(110);
				break;
		}
	}
}
