/*
 * Moves the data-sources-loaded callback from the calling thread to the main looper.
 * downloadedDataSourcesNative packs the container and the manager into one message. handleMessage
 * unpacks them, draws the container and then forwards the same call to the wrapped listener.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.fenmevex.moml.framework.pub.core.DownLoadNativeListener;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

/**
 * The listener MOMLRequestUI gives a page's document handler. The data sources are loaded on
 * the parse or loader thread; this handler moves the rest to the main thread: it draws the
 * container with the loaded data sources, then tells the requester's listener, if any.
 */
public final class NativeDownloadHandler extends Handler implements DownLoadNativeListener {
	private DownLoadNativeListener listener;

	public NativeDownloadHandler(MOMLContext context, DownLoadNativeListener listener) {
		// The handler is bound to the main looper, not the caller's, so it can be built on a parse
		// thread that has no looper.
		super(Looper.getMainLooper());
		this.listener = listener;
	}

	@Override
	public void downloadedDataSourcesNative(MOMLUIContainer container, DataSourceManager dataSourceManager) {
		// The message is always what 0, and handleMessage treats every message as this
		// container-and-manager pair.
		sendMessage(obtainMessage(0, new Object[] { container, dataSourceManager }));
	}

	@Override
	public void handleMessage(Message msg) {
		Object[] args = (Object[]) msg.obj;
		MOMLUIContainer container = (MOMLUIContainer) args[0];
		DataSourceManager dataSourceManager = (DataSourceManager) args[1];

		container.drawUI(dataSourceManager);

		if (listener != null) {
			// The wrapped listener runs on the main thread, after the container is drawn.
			listener.downloadedDataSourcesNative(container, dataSourceManager);
		}
	}
}
