/*
 * Contract for page sources addressed by URL: a root URL, the set of servable URLs, byte streams
 * or character readers per URL, optional per-URL metadata, and a close method.
 */
package org.jallerex.richDoc.io.imPort.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Set;

public interface IHttpSource {
	public InputStream getStream(String url) throws IOException;
	public String getRootUrl();
	public void close() throws IOException;
	public HttpFileEntry getEntry(String url);
	public Reader getReader(String url, Charset defCharset) throws IOException;
	public Set<String> urls();
}
