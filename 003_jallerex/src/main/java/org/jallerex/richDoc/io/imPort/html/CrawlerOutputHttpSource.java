/*
 * Serves crawled pages out of a zip archive. The constructor opens the zip and parses its
 * index.xml once, filling an insertion-ordered map from URL to HttpFileEntry and recording the
 * root URL. Later lookups only read that map. getStream and getReader open the zip entry whose
 * name is the entry's id, and getReader decodes with the charset from the entry's type, or with
 * the caller's default when the type names none. The zip stays open until close is called, and
 * closing it also ends any streams still open from it.
 */
package org.jallerex.richDoc.io.imPort.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CrawlerOutputHttpSource implements IHttpSource {
	private String zipName;
	/**
	 * Keeps index order, so urls() iterates in the order the index listed pages. A URL listed
	 * twice keeps its first position but takes the later entry.
	 */
	private LinkedHashMap<String, HttpFileEntry> urlToEntry = new LinkedHashMap<String, HttpFileEntry>();
	private String rootUrl;
	private ZipFile zipFile;
	
	public CrawlerOutputHttpSource(String zipName) throws IOException {
		this.zipName = zipName;
		this.zipFile = new ZipFile(zipName);
		// If parsing fails, the zip is closed so its file handle is not left open, and the checked
		// exception is wrapped in a RuntimeException. A failure to open the zip itself propagates
		// as IOException.
		try {
			scanIndex();
		} catch (Exception e) {
			zipFile.close();
			throw new RuntimeException(e);
		}
	}

	private void scanIndex() throws ParserConfigurationException, SAXException, FactoryConfigurationError, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// the index comes from an archive, so external entities and DTDs are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		ZipEntry entry = zipFile.getEntry("index.xml");
		InputStream in = zipFile.getInputStream(entry);
		try {
		// Three nested handlers walk the index. The first level of elements supplies rootUrl,
		// below that only "good" elements are descended, and each child of a "good" element
		// becomes one entry. A missing or non-numeric size attribute makes Long.parseLong throw,
		// which the constructor then wraps.
		saxParser.parse(new InputSource(new InputStreamReader(in, StringUtils.UTF8)),
				new RecursiveDescentSaxHandler(new ElementHandlerAdapter() {
					@Override
					public IElementHandler startChildElement(String tagName, Attributes attributes) {
						// Each first-level element overwrites rootUrl, so the last one read wins.
						rootUrl = attributes.getValue("rootUrl");
						return new ElementHandlerAdapter() {
							@Override
							public IElementHandler startChildElement(String tagName, Attributes attributes) {
								if ("good".equals(tagName)) {
									return new ElementHandlerAdapter() {
										@Override
										public IElementHandler startChildElement(String tagName, Attributes attributes) {
											String url = attributes.getValue("url");
											urlToEntry.put(url, new HttpFileEntry(url,
												attributes.getValue("type"),
												Long.parseLong(attributes.getValue("size")),
												HexEncoder.fromHex(attributes.getValue("crc")),
												attributes.getValue("id")));
											return NOP;
										}
									};
								}
								// Children of any element other than "good" are ignored.
								return NOP;
							}
						};
					}
				}));
		} finally {
			in.close();
		}
	}

	@Override
	public String getRootUrl() {
		return rootUrl;
	}
	
	@Override
	public InputStream getStream(String url) throws IOException {
		HttpFileEntry entry = getEntry(url);
		if(entry == null)
			return null;
		// The index id is used directly as the zip entry name.
		return zipFile.getInputStream(zipFile.getEntry(entry.getId()));
	}

	@Override
	public Reader getReader(String url, Charset defCharset) throws IOException {
		HttpFileEntry entry = getEntry(url);
		if(entry == null)
			return null;
		InputStream in = getStream(url);
		// getCharset takes the charset parameter from the stored content type, for example UTF-8
		// from "text/html; charset=UTF-8".
		return new InputStreamReader(in, entry.getCharset() != null ? entry.getCharset() : defCharset);
	}
	
	@Override
	public HttpFileEntry getEntry(String url) {
		return urlToEntry.get(url);
	}
	
	@Override
	public void close() throws IOException {
		zipFile.close();
	}
	
	@Override
	public Set<String> urls() {
		// Returns the map's live key view, not a copy.
		return urlToEntry.keySet();
	}
}
