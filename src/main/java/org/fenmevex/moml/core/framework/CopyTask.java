/*
 * A ResultProvider whose get blocks on I/O. The context's resource file manager opens the source
 * as a stream, and FileUtil writes it to destination and closes it.
 */
package org.fenmevex.moml.core.framework;

import java.io.InputStream;

import org.fenmevex.moml.framework.pub.object.File;

/**
 * Copies a resource that is not a local file (embed:, http:, ...) to the local file
 * destination; run off the main thread by file.copy. Gives Boolean.TRUE when the file was
 * written.
 */
public final class CopyTask implements ResultProvider {
	private final File file;
	private final String source;
	private final String destination;

	public CopyTask(File file, String source, String destination) {
		this.file = file;
		this.source = source;
		this.destination = destination;
	}

	@Override
	public Object get() {
		InputStream is = file.getMomlContext().getResFileManager().getResource(source);
		// When the manager cannot open the source, get gives FALSE and the destination is never
		// touched.
		if (is == null)
			return Boolean.FALSE;
		return Boolean.valueOf(FileUtil.writeStreamAndClose(destination, is));
	}
}
