package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Collapses "\r\r" into one '\r', so "a\r\r\nb" becomes "a\r\nb". prev carries this state across
 * calls and buffer refills.
 */
public class ProcessInputStreamFilter extends InputStream {
	private InputStream inner;

	private static final int BUFFER_SIZE = 1024;
	private byte[] buffer = new byte[BUFFER_SIZE];
	private int bufferSize;
	private int prev = -1;
	private int x;

	public ProcessInputStreamFilter(InputStream innerReader) {
		inner = innerReader;
	}

	@Override
	public void close() throws IOException {
		inner.close();
	}

	// collapses each pair of consecutive '\r' into a single '\r'
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (bufferSize < 0)
			return -1;
		int copied = 0;
		while (len > 0) {
			while (x < bufferSize && len > 0) {
				if (buffer[x] == '\r') {
					if (prev == '\r')
						prev = -1;
					else {
						b[off++] = '\r';
						--len;
						++copied;
						prev = '\r';
					}
				}
				else {
					b[off++] = buffer[x];
					--len;
					++copied;
					prev = -1;
				}
				++x;
			}
			if (len > 0) {
				x = 0;
				// Refills only while len remains. The stored -1 ends every later bulk read at
				// once.
				bufferSize = inner.read(buffer, 0, BUFFER_SIZE);
				if (bufferSize == -1)
					return copied > 0 ? copied : -1;
			}
		}
		return copied;
	}

	@Override
	public int read() throws IOException {
		int r = inner.read();
		if (r != '\r') {
			prev = -1;
			return r;
		}
		if (prev == '\r') {
			prev = -1;
			// On the second '\r' of a pair, skips it and reads the following byte by the same
			// rules.
			return read();
		}
		prev = '\r';
		return r;
	}
}
