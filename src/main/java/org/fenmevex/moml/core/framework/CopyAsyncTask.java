/*
 * Runs the blocking copy on whatever worker thread runs this task, then posts the boolean result
 * to the main UI handler. On the UI thread, File.setSuccess always runs before the end script, so
 * the script can read the outcome.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.ScriptObject;
import org.fenmevex.moml.framework.pub.object.File;

/**
 * file.copy(source, destination, endScript): copies on its own thread, then sets file.success()
 * and runs the end script on the main thread.
 */
public final class CopyAsyncTask implements Runnable {
	private final File file;
	private final ScriptObject endScript;
	private final String source;
	private final String destination;

	public CopyAsyncTask(File file, ScriptObject endScript, String source, String destination) {
		this.file = file;
		this.endScript = endScript;
		this.source = source;
		this.destination = destination;
	}

	@Override
	public void run() {
		// success is final so that the posted Runnable can capture it.
		final boolean success = file.copy(endScript, source, destination);

		file.getMomlContext().mainUIHandler.post(new Runnable() {
			@Override
			public void run() {
				File.setSuccess(file, success);
				endScript.runScript();
			}
		});
	}
}
