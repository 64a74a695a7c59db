package org.jallerex.utils.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Ignores close, so a reader that closes its input leaves the inner stream open.
 */
public class SuppressCloseInputStream extends FilterInputStream {

	public SuppressCloseInputStream(InputStream in) {
		super(in);
	}

	@Override
	public void close() {
	}
}
