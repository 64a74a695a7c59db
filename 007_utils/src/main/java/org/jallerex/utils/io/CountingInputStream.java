/*
 * Wraps an input stream and keeps a running total of the bytes it returns, so a caller can learn
 * its offset in the data.
 */
package org.jallerex.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it.
 */
public class CountingInputStream extends FilterInputStream {

	private long position;

	public CountingInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b != -1)
			position++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = in.read(b, off, len);
		// End of stream (-1), or zero for an empty request, leaves the total unchanged.
		if (read > 0)
			position += read;
		return read;
	}

	public long getPosition() {
		return position;
	}
}
