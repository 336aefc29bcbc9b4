package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Message;

final class UpdateMessageHandler extends Handler {

	/**
	 * ResourceManager to update
	 */
	private ResourceUpdateManager owner;

	/**
	 * The constructor of UpdateMessageHandler Class
	 * 
	 * @param manager
	 *            The ResourceManager to update
	 */
	UpdateMessageHandler(ResourceUpdateManager manager) {

		super();
		this.owner = manager;
	}

	/**
	 * handleMessage this Message
	 * 
	 * @param msg
	 *            This Message
	 */
	@Override
	public final void handleMessage(Message msg) {
		// Only what == 21 saves the server list; every other message is ignored.
		switch (msg.what) {
		case 21:
			// save the server list
			VersionInfoWriter.save(owner.serverList,
					owner.context.getResFileManager().getResVersionInfo().getServerVersionPath());
			break;
		default:
			break;
		}
	}
}
