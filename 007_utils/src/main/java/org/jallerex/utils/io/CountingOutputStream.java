/*
 * Wraps an output stream and totals the bytes passed on to it.
 */
package org.jallerex.utils.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it.
 */
public class CountingOutputStream extends FilterOutputStream {

	private long position;

	public CountingOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		position++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The count grows only after the inner write returns, so a write that throws adds nothing.
		out.write(b, off, len);
		position += len;
	}

	public long getPosition() {
		return position;
	}
}
