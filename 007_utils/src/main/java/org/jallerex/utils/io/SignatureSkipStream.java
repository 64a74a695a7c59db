package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Skips the UTF-8 signature (byte order mark EF BB BF) at the start of the stream, if there is one.
 * The start is checked on the first read.
 */
public class SignatureSkipStream extends PushbackInputStream {

	private boolean checked;

	public SignatureSkipStream(InputStream in) {
		super(in, 3);
	}

	private void check() throws IOException {
		if (checked)
			return;
		checked = true;
		byte[] start = new byte[3];
		int length = 0;
		for (int read; length < 3 && (read = in.read(start, length, 3 - length)) != -1;)
			length += read;
		if (length < 3 || (start[0] & 0xFF) != 0xEF || (start[1] & 0xFF) != 0xBB || (start[2] & 0xFF) != 0xBF)
			unread(start, 0, length);
	}

	@Override
	public int read() throws IOException {
		check();
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		check();
		return super.read(b, off, len);
	}
}
