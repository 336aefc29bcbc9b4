/*
 * Reads and closes the stream on the calling thread, then posts a task to the main UI handler.
 * That task stores the text and the success flag on the File and runs the end script. Because the
 * results are stored on the main thread, they are in place before the script that reads them runs.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.ScriptObject;
import org.fenmevex.moml.framework.pub.object.File;

/**
 * file.read(path, endScript): reads the file on its own thread, keeps the text as file.data()
 * (success() tells whether it could be opened), then runs the end script on the main thread.
 */
public final class ReadAsyncTask implements Runnable {
	private final File file;
	private final ScriptObject endScript;
	private final String path;

	public ReadAsyncTask(File file, ScriptObject endScript, String path) {
		this.file = file;
		this.endScript = endScript;
		this.path = path;
	}

	@Override
	public void run() {
		// The end script's call context is the caller's, so the path resolves as in read(path).
		java.io.InputStream is = File.getInputStream(endScript, path);
		String data = File.getStringFromStream(is);
		// A null stream means the file could not be opened; it also makes success false in the
		// posted task.
		if (is != null) {
			try {
				is.close();
			} catch (java.io.IOException e) {
				// the text is read already
			}
		}

		file.getMomlContext().mainUIHandler.post(new Runnable() {
			@Override
			public void run() {
				File.setData(file, data);
				File.setSuccess(file, is != null);
				endScript.runScript();
			}
		});
	}
}
