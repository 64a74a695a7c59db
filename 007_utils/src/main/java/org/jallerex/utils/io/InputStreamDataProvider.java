/*
 * Adapts an InputStream to DataProvider: provideData copies from the held stream into the output
 * stream it is given.
 */
package org.jallerex.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamDataProvider implements DataProvider {

	private InputStream stream;

	public InputStreamDataProvider(InputStream stream) {
		this.stream = stream;
	}

	@Override
	public void provideData(OutputStream stream) throws IOException {
		IOUtils.copyStream(stream, this.stream);
	}
}
