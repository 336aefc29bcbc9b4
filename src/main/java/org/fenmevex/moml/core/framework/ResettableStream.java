/*
 * A BufferedInputStream whose skip keeps going until n bytes are passed or the stream ends.
 */
package org.fenmevex.moml.core.framework;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream handed to the image decoder: it is buffered, so mark and reset work, and skip
 * goes on reading until all requested bytes are passed or the stream ends, because some network
 * and asset streams skip fewer bytes than asked (or none) before the end.
 */
public final class ResettableStream extends BufferedInputStream {
	public ResettableStream(InputStream in) {
		super(in);
	}

	@Override
	public synchronized long skip(long n) throws IOException {
		long total = 0;
		while (total < n) {
			long skipped = super.skip(n - total);
			// A skip of zero or less is not taken as the end. One byte is read instead, and only a
			// read of -1 ends the loop, so the total falls short of n only at the end of the
			// stream.
			if (skipped <= 0) {
				if (read() < 0)
					break;
				skipped = 1;
			}
			total += skipped;
		}
		return total;
	}
}
