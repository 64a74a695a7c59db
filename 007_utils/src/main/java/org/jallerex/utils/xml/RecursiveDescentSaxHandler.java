/*
 * Static SAX entry points that parse a file, stream or reader and drive the given root
 * IElementHandler through a RecursiveDescentSaxHandler. Streams are decoded as UTF-8 behind a
 * SuppressCloseReader. parse reuses XMLReader instances from a small pool, while parseNoRecycle
 * and the cache-aware overloads build a fresh reader each time. Every reader starts with external
 * entities off; configureResolver turns validation and external parameter entities on and routes
 * entity lookups through getInputSource, which tries a reflectively loaded IUriCache first and
 * then a FileCacheBase filled over HTTP.
 */
package org.jallerex.utils.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.LinkedList;

import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.SignatureSkipStream;
import org.jallerex.utils.io.SuppressCloseReader;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.RunnableArg;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UrlUtils;
import org.jallerex.utils.misc.FileCacheBase;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class RecursiveDescentSaxHandler extends RecursiveDescentSaxHandlerT<RuntimeException> {
	public RecursiveDescentSaxHandler(IElementHandler rootHandler) {
		super(rootHandler);
	}

	public static void parse(String fileName, IElementHandler handler) throws IOException {
		parse(new File(fileName), handler);
	}

	public static void parse(File file, IElementHandler handler) throws IOException {
		// The file stream opened here is closed after parsing, whatever the outcome.
		BufferedInputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(file));
			parse(stream, handler);
		} finally {
			if (stream != null) stream.close();
		}
	}

	public static void parse(InputStream inputStream, IElementHandler handler) {
		parse(new SuppressCloseReader(new InputStreamReader(new SignatureSkipStream(inputStream), StringUtils.UTF8)),
				handler);
	}

	public static void parse(InputStream inputStream, IElementHandler handler, RunnableArg<XMLReader> configureParser) {
		parse(new SuppressCloseReader(new InputStreamReader(new SignatureSkipStream(inputStream), StringUtils.UTF8)),
				handler, configureParser);
	}

	public static void parseNoRecycle(InputStream inputStream, IElementHandler handler,
			RunnableArg<XMLReader> configureParser) {
		parseNoRecycle(
				new SuppressCloseReader(new InputStreamReader(new SignatureSkipStream(inputStream), StringUtils.UTF8)),
				handler, configureParser);
	}

	public static void parse(Reader reader, IElementHandler handler) {
		parse(reader, handler, null);
	}

	public static void parse(File file, IElementHandler handler, final FileCacheBase cache) throws IOException {
		Reader reader = null;
		try {
			// Unlike the stream overloads, this reader is not wrapped in SignatureSkipStream or
			// SuppressCloseReader.
			reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), StringUtils.UTF8);
			parse(reader, handler, cache, null);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	public static void parse(Reader reader, IElementHandler handler, final FileCacheBase cache, final IInputStreamFactory factory)
			throws IOException {
		// A reader set up to validate against cached schemas does not go back to the pool.
		parseNoRecycle(reader, handler, new RunnableArg<XMLReader>() {
			public void run(XMLReader arg) {
				configureResolver(cache, factory, arg);
			}
		});
	}

	/**
	 * Each feature is tried separately, so a parser lacking one still gets the others and the
	 * resolver; failures are only reported on stderr.
	 */
	public static void configureResolver(final FileCacheBase cache, final IInputStreamFactory factory, XMLReader reader) {
		try {
			reader.setFeature("http://xml.org/sax/features/validation", true);
			reader.setFeature("http://apache.org/xml/features/validation/schema", true);
		} catch (SAXException e) {
			System.err.println("Cannot activate validation.");
		}

		try {
			// Turns this feature back on after disableExternalEntities, which parse and
			// parseNoRecycle apply before calling the configuration hook.
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", true);
		} catch (SAXException e) {
			System.err.println("Cannot activate external parameter entities.");
		}

		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				return getInputSource(publicId, systemId, cache, factory);
			}
		});
	}

	private static boolean uriCacheAttempted = false;

	private final static long MAX_AGE = -1702967296;

	public static InputSource getInputSource(String publicId, String systemId, final FileCacheBase cache,
			IInputStreamFactory factory) throws IOException {
		// HTTP system IDs are treated as remote and go to the caches even without a public ID.
		if (systemId.startsWith("http://")) {
			publicId = systemId;
		}
		if (publicId == null) {
			if (factory == null && !systemId.startsWith("file://"))
				throw new NullPointerException();
			return getLocalEntity(systemId, factory);
		}

		if (getUriCache() != null) {
			InputStream stream = getUriCache().getFile(systemId);
			if (stream != null) {
				InputSource source = new InputSource(stream);
				source.setSystemId(systemId);
				return source;
			}
		}

		// The escaped system ID is the cache key. createItem unescapes it and writes the item only
		// for http URLs, returning without writing anything for other protocols.
		String path = cache.getCacheItemPath(UrlUtils.urlEscape(systemId), MAX_AGE, new FileCacheBase.CacheItemCreator() {
			public void createItem(String key, IOutputStreamFactory factory) throws IOException {
				String urlText = UrlUtils.urlUnescape(key);

				URL url = new URL(urlText);
				if (!url.getProtocol().equals("http"))
					return;
				HttpURLConnection con = (HttpURLConnection) url.openConnection();

				// Asking for the content type makes the connection before the body is streamed
				// into the cache item.
				con.getContentType();

				IOUtils.copyStream(factory, "item", con.getInputStream());
			}

		}, null);
		if (path != null) {
			InputSource source = new InputSource(new FileInputStream(path));
			source.setSystemId(systemId);
			return source;
		} else {
			// A null InputSource tells the SAX parser to resolve the system ID itself.
			return null;
		}
	}

	private static IUriCache uriCache;

	public interface IUriCache {
		InputStream getFile(String key);
	}

	/**
	 * The optional UriCache class is looked up once; after a failure, uriCacheAttempted stops
	 * further attempts and null is returned.
	 */
	private static IUriCache getUriCache() {
		if (uriCache != null)
			return uriCache;
		if (uriCacheAttempted)
			return null;
		uriCacheAttempted = true;
		try {
			uriCache = (IUriCache) Class.forName("org.jallerex.uriCache.UriCache").getMethod("getInstance")
					.invoke(null);
		} catch (Throwable e) {
			e.printStackTrace();
			System.err.println("org.jallerex.uriCache.UriCache not found: " + e);
		}
		return uriCache;
	}

	private static InputSource getLocalEntity(String systemId, IInputStreamFactory factory) throws IOException {
		if (factory == null)
			return new InputSource(new BufferedInputStream(new FileInputStream(UrlUtils.urlUnescape(StringUtils
					.removeHead(systemId, "file:///")))));

		// Relativizes against the current working directory: with cwd /home/u/proj,
		// file:/home/u/proj/xsd/a.xsd becomes xsd/a.xsd, while a system ID outside it stays
		// unchanged.
		String localPath = new File(".").getAbsoluteFile().getParentFile().toURI().relativize(URI.create(systemId)).toString();
		InputSource source = new InputSource(factory.getInputStream(localPath));
		source.setSystemId(systemId);
		return source;
	}

	public static void parse(Reader reader, IElementHandler handler, RunnableArg<XMLReader> configureParser) {
		XMLReader xmlReader = null;
		try {
			xmlReader = getReaderInstance();
			disableExternalEntities(xmlReader);
			xmlReader.setContentHandler(new RecursiveDescentSaxHandler(handler));

			if (configureParser != null) {
				configureParser.run(xmlReader);
			}
			xmlReader.parse(new InputSource(reader));
		} catch (Exception e) {
			Exceptions.wrap(e);
		} finally {
			// Readers that ran a configuration hook may carry changed features or a resolver, so
			// only unconfigured ones go back to the pool.
			if (xmlReader != null && configureParser == null) {
				releaseReaderInstance(xmlReader);
			}
		}
	}

	/**
	 * Same steps as parse, but with a new reader that is never pooled.
	 */
	public static void parseNoRecycle(Reader reader, IElementHandler handler, RunnableArg<XMLReader> configureParser) {
		XMLReader xmlReader = null;
		try {
			xmlReader = XMLReaderFactory.createXMLReader();
			disableExternalEntities(xmlReader);
			xmlReader.setContentHandler(new RecursiveDescentSaxHandler(handler));

			if (configureParser != null) {
				configureParser.run(xmlReader);
			}

			xmlReader.parse(new InputSource(reader));
		} catch (Exception e) {
			Exceptions.wrap(e);
		}
	}

	private static void disableExternalEntities(XMLReader xmlReader) throws SAXException {
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}

	private static synchronized void releaseReaderInstance(XMLReader xmlReader) {
		// Accepts a reader while the pool holds eight or fewer, so it can grow to nine readers;
		// further readers are dropped.
		if (READER_POOL.size() <= MAX_POOL_SIZE)
			READER_POOL.addLast(xmlReader);
	}

	/**
	 * Takes the oldest pooled reader and creates one only when the pool is empty; both pool
	 * methods synchronize on the class.
	 */
	private static synchronized XMLReader getReaderInstance() throws SAXException {
		if (!READER_POOL.isEmpty())
			return READER_POOL.removeFirst();
		return XMLReaderFactory.createXMLReader();
	}

	private static LinkedList<XMLReader> READER_POOL = new LinkedList<XMLReader>();
	private static final int MAX_POOL_SIZE = 8;

}
