/*
 * Handler whose handleMessage reads each message's code and takes no other action on it.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Message;

final class EmptyMessageHandler extends Handler {

	 /**
     * ignores all messages
     */
    @Override
    public final void handleMessage (final Message msg) {
        int what = msg.what;
    }

}
