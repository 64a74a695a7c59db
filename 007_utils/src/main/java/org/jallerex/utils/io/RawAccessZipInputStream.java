/*
 * Remembers the entry returned by getNextEntry so that getRawInput can read that entry's bytes
 * straight from the wrapped stream, counting down from the compressed size.
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZipInputStream with access the raw data
 */
public class RawAccessZipInputStream extends ZipInputStream {

	private ZipEntry entry;

	public RawAccessZipInputStream(InputStream in) {
		super(in);
	}

	@Override
	public ZipEntry getNextEntry() throws IOException {
		entry = super.getNextEntry();
		return entry;
	}

	public InputStream getRawInput() {
		// Needs a current entry from getNextEntry. With a compressed size of 120, the 121st read
		// returns -1.
		final long size = entry.getCompressedSize();
		return new InputStream() {
			private long remaining = size;

			public int read() throws IOException {
				if (remaining == 0) {
					return -1;
				}
				int b = in.read();
				// A negative size is never counted down, so reading then goes on until the wrapped
				// stream ends.
				if (b >= 0 && remaining > 0) {
					remaining--;
				}
				return b;
			}
		};
	}
}
