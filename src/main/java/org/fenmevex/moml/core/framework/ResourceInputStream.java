/*
 * A FileInputStream that supports mark and reset by saving and restoring its file channel
 * position. readlimit is therefore ignored, and any number of bytes may be read between the two
 * calls.
 */
package org.fenmevex.moml.core.framework;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a downloaded resource file. Supports mark and reset by moving the file position.
 */
public final class ResourceInputStream extends FileInputStream {
	private final String path;
	/**
	 * -1 means there is no usable mark: either mark was never called, or the position could not be
	 * read.
	 */
	private long markPosition = -1;

	public ResourceInputStream(String path) throws FileNotFoundException {
		super(path);
		this.path = path;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readlimit) {
		try {
			markPosition = getChannel().position();
		} catch (IOException e) {
			markPosition = -1;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		if (markPosition < 0)
			throw new IOException("reset without mark: " + path);
		// The mark stays after reset, so reset can return to the same position again.
		getChannel().position(markPosition);
	}
}
