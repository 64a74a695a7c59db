/*
 * Exposes at most length bytes of an inner stream, counting the bytes read or skipped. setLength
 * restarts the count so the same inner stream can give further limited sections.
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

	private long position = 0;
	private long length;
	private InputStream inner;

	public LimitedInputStream(InputStream inner, long length) {
		this.inner = inner;
		this.length = length;
	}

	public void setLength(long length) {
		this.position = 0;
		this.length = length;
	}

	@Override
	public int read() throws IOException {
		if (position >= length)
			return -1;
		int b = inner.read();
		if (b != -1)
			++position;
		return b;
	}

	@Override
	public long skip(long n) throws IOException {
		// Never skips past the limit: at position 90 of 100, skip(50) asks the inner stream for
		// only 10.
		long skipped = inner.skip(Math.min(n, length-position));
		position += skipped;
		return skipped;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		long remaining = length-position;
		if (remaining == 0)
			return -1;
		// The cast cannot overflow, because remaining is less than len, which is an int.
		if (len > remaining)
			len = (int)remaining;
		int read = inner.read(b, off, len);
		if (read != -1)
			position += read;
		return read;
	}

	@Override
	public void close() throws IOException {
		inner.close();
	}
}
