package org.jallerex.richDoc.io.imPort.html;

import java.nio.charset.Charset;

public class HttpFileEntry {
	private String url;
	private String type;
	private long size;
	private long crc;
	private String id;

	public HttpFileEntry(String url, String type, long size, long crc, String id) {
		this.url = url;
		this.type = type;
		this.size = size;
		this.crc = crc;
		this.id = id;
	}

	public final long getCrc() {
		return crc;
	}

	public final String getId() {
		return id;
	}

	public final long getSize() {
		return size;
	}

	public final String getType() {
		return type;
	}

	public final String getUrl() {
		return url;
	}
	
	/**
	 * Takes the value after "charset=", matched case-insensitively, up to any following parameter
	 * and without surrounding quotes, as the name. For example,
	 * "text/html; charset=UTF-8" gives UTF-8. Returns null when the type has no charset.
	 */
	public Charset getCharset() {
		int x = type.toUpperCase().indexOf("CHARSET=");
		if(x == -1)
			return null;
		String cs = type.substring(x + "CHARSET=".length());
		int end = cs.indexOf(';');
		if(end != -1)
			cs = cs.substring(0, end);
		cs = cs.trim();
		if(cs.length() >= 2 && cs.startsWith("\"") && cs.endsWith("\""))
			cs = cs.substring(1, cs.length() - 1).trim();
		return Charset.forName(cs);
	}
}
