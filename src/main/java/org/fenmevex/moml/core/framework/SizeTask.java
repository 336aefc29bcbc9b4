/*
 * Resolves the path through the context's resource manager, opens the resource and reads it to the
 * end, counting bytes through an 8 KB buffer.
 */
package org.fenmevex.moml.core.framework;

import java.io.IOException;
import java.io.InputStream;

import org.fenmevex.moml.framework.pub.object.File;

/**
 * The size in bytes of a resource that is not a local file (embed:, http:, ...), counted by
 * reading it; run off the main thread by file.size. Gives Long -1 when it cannot be read.
 */
public final class SizeTask implements ResultProvider {
	private final File file;
	private final String path;

	public SizeTask(File file, String path) {
		this.file = file;
		this.path = path;
	}

	@Override
	public Object get() {
		ResourceManager2 resources = file.getMomlContext().getResFileManager();
		InputStream is = resources.getResource(resources.calculateResPath(path));
		if (is == null)
			return Long.valueOf(-1);
		long size = 0;
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read gives -1 only at the end; 20000 bytes may arrive, for example, as 8192, 8192
			// and 3616.
			while ((n = is.read(buffer)) >= 0)
				size += n;
		} catch (IOException e) {
			// A read failure discards the partial count.
			size = -1;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
		return Long.valueOf(size);
	}
}
