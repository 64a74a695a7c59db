/*
 * Wraps a reader and totals the characters it returns, giving the current character offset;
 * getInner hands out the wrapped reader itself.
 */
package org.jallerex.utils.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Counts the characters read through it.
 */
public class CountingReader extends FilterReader {

	private long position;

	public CountingReader(Reader in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int c = in.read();
		if (c != -1)
			position++;
		return c;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int read = in.read(cbuf, off, len);
		// Only a positive result is added, so end of input (-1) leaves the total as it is.
		if (read > 0)
			position += read;
		return read;
	}

	public long getPosition() {
		return position;
	}

	public Reader getInner() {
		return in;
	}
}
