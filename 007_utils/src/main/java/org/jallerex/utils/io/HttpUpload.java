/*
 * Sends one POST body to a URL over a connection opened in the constructor, then exposes that
 * connection's status and reply. Call upload before the response getters, because request settings
 * can no longer change once the connection has been used.
 */
package org.jallerex.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts data of the given content type to a URL; the reply is read from the same connection.
 */
public class HttpUpload {

	private HttpURLConnection connection;
	private String contentType;

	public HttpUpload(URL url, String contentType) throws IOException {
		this.connection = (HttpURLConnection) url.openConnection();
		this.contentType = contentType;
	}

	public void upload(byte[] data) throws IOException {
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		connection.setDoOutput(true);
		// The body is streamed as it is written rather than buffered, and exactly data.length
		// bytes must then be written.
		connection.setFixedLengthStreamingMode(data.length);
		OutputStream stream = connection.getOutputStream();
		try {
			stream.write(data);
		} finally {
			stream.close();
		}
	}

	public void upload(File file) throws IOException {
		upload(IOUtils.loadBinaryFile(file));
	}

	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}
}
