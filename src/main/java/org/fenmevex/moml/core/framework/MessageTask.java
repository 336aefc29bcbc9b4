/*
 * Wraps a script in a Runnable that looks up the recorder's call context only when it runs, not
 * when it is built. When no context is there at that time, the script is dropped.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.object.MOMLAudioRecord;

/**
 * Runs a script of audioRecorder on the UI thread, in the call context of the script that set
 * the recorder up.
 */
public final class MessageTask {
	private final MOMLAudioRecord record;

	public MessageTask(MOMLAudioRecord record) {
		this.record = record;
	}

	public Runnable build(final String script) {
		return new Runnable() {
			@Override
			public void run() {
				CallContext cc = MOMLAudioRecord.getCallContext(record);
				if (cc != null) {
					AgateScriptBridge.runScript(cc, script);
				}
			}
		};
	}
}
