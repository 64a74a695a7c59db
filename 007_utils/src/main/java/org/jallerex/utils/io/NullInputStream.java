/*
 * An empty stream: every read reports end of data with -1.
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;

public class NullInputStream extends InputStream {

	@Override
	public int read() throws IOException {
		return -1;
	}
}
