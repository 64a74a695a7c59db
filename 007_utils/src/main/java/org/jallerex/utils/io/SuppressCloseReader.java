package org.jallerex.utils.io;

import java.io.FilterReader;
import java.io.Reader;

/**
 * Ignores close, so a parser that closes its input leaves the inner reader open.
 */
public class SuppressCloseReader extends FilterReader {

	public SuppressCloseReader(Reader in) {
		super(in);
	}

	@Override
	public void close() {
	}
}
