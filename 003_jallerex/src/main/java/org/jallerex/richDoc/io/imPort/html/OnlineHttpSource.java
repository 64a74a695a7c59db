/*
 * Fetches pages over the network through java.net.URL. The root URL is the constructor's URL, and
 * urls() contains only that one. getStream and getReader open a fresh connection for any URL
 * string they get, not only the root, and getReader always decodes with the constructor's charset.
 * getEntry throws and close does nothing.
 */
package org.jallerex.richDoc.io.imPort.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

public class OnlineHttpSource implements IHttpSource {
	private Charset charset;
	private URL url;

	public OnlineHttpSource(URL url, Charset charset) {
		this.url = url;
		this.charset = charset;
	}

	@Override
	public InputStream getStream(String url) throws IOException {
		return new URL(url).openStream();
	}

	@Override
	public String getRootUrl() {
		return url.toString();
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public HttpFileEntry getEntry(String url) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Reader getReader(String url, Charset defCharset) throws IOException {
		return new InputStreamReader(new URL(url).openStream(), charset);
	}

	@Override
	public Set<String> urls() {
		return Collections.singleton(getRootUrl());
	}
}
