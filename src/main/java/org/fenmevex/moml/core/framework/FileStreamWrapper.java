/*
 * Wraps a file input stream and keeps its channel, whose position is the stream's read position.
 * Mark records that position and reset seeks back to it.
 */
package org.fenmevex.moml.core.framework;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A stream over a local file that supports mark and reset by moving the file position, so
 * parsers and decoders can read ahead and go back without copying the file into memory.
 */
public final class FileStreamWrapper extends FilterInputStream {
	private final String path;
	private final FileChannel channel;
	/**
	 * -1 means there is no usable mark, and reset then throws.
	 */
	private long markPosition = -1;

	public FileStreamWrapper(String path, FileInputStream in) {
		super(in);
		this.path = path;
		this.channel = in.getChannel();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	/**
	 * The read limit is ignored: any position in the file can be returned to.
	 */
	@Override
	public synchronized void mark(int readlimit) {
		try {
			markPosition = channel.position();
		} catch (IOException e) {
			// A failed position query leaves no mark, so a later reset throws instead of seeking
			// to a stale position.
			markPosition = -1;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		if (markPosition < 0)
			throw new IOException("reset without mark: " + path);
		channel.position(markPosition);
	}

	@Override
	public String toString() {
		return "FileStreamWrapper[" + path + "]";
	}
}
