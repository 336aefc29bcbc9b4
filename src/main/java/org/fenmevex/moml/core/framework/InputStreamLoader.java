/*
 * Loads a resource on a background thread and hands the stream to a listener on the given
 * handler's thread. start shows a lock screen and, when there is a listener, increases the busy
 * counter. run fetches the stream, posts a StreamDeliveryTask, and hides the lock screen.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;

import java.io.InputStream;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.InputStreamListener;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public final class InputStreamLoader extends Thread {
MOMLContext momlContext;
String resourcePath;
String sourceId;
CallContext callContext;
private Handler handler;
InputStreamListener listener;

public InputStreamLoader(final MOMLContext momlContext, final CallContext callContext, final String resourcePath, final String sourceId, final InputStreamListener listener, final Handler handler) {
  this.setName("inputStream");
  this.momlContext = momlContext;
  this.resourcePath = resourcePath;
  this.listener = listener;
  this.sourceId = sourceId;
  this.callContext = callContext;
  this.handler = handler;
}

private void deliverStream(final InputStream stream) {
  if (this.listener != null) {
    // A second lock screen key is shown for delivery; run hides only the parser.requestUrl key.
    this.momlContext.getApplicationInfo().showProgressLockScreen("parser.sendInputStream");
    this.handler.post(new StreamDeliveryTask(this, stream));
  }
}

@Override
public final void run() {
  InputStream stream = null;
  try {
    stream = this.momlContext.getResFileManager().getResource(this.resourcePath);
  }
  catch (final Exception e) {
    e.printStackTrace();
  }
  this.deliverStream(stream);
  this.momlContext.getApplicationInfo().hideProgressLockScreen("parser.requestUrl");
}

@Override
public final synchronized void start() {
  this.momlContext.getApplicationInfo().showProgressLockScreen("parser.requestUrl");
  if (this.listener != null) {
    this.momlContext.getBusyCounter().increase();
  }
  super.start();
}
}
