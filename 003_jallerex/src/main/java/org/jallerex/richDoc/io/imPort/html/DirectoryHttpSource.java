/*
 * Serves one local page. The root URL is the directory and root file name joined by "/", and
 * getStream and getReader open whatever URL string they get as a plain file path. getReader always
 * decodes with the constructor's charset and ignores the default it is passed. getEntry throws
 * because no entries are tracked, and close has nothing to release.
 */
package org.jallerex.richDoc.io.imPort.html;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

public class DirectoryHttpSource implements IHttpSource {

	private String dir;
	private String rootFile;
	private Charset charset;

	public DirectoryHttpSource(String dir, String rootFile, Charset charset) {
		this.dir = dir;
		this.rootFile = rootFile;
		this.charset = charset;
	}

	@Override
	public InputStream getStream(String url) throws IOException {
		return new FileInputStream(url);
	}

	@Override
	public String getRootUrl() {
		return dir + "/" + rootFile;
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
		return new InputStreamReader(new FileInputStream(url), charset);
	}

	@Override
	public Set<String> urls() {
		return Collections.singleton(getRootUrl());
	}
}
