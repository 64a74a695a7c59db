/*
 * Holds the per-parse state for reading one rich document: the input reader, style file chain,
 * element registry, cross-references, counters, externals and a lazily made Document. Constructors
 * open a reader from a file, a stream, a given Reader or a named entry of an input-stream factory.
 * They use either the default style chain or a given one. The Document is created on the first
 * getDocument with this context's registry and externals, so setRegistry and setExternals must run
 * before that to affect it. After parsing, finish registers the element tree with a Serializer and
 * updates the references from it.
 */
package org.jallerex.richDoc.model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.SignatureSkipStream;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;

public class DocumentBuildContext
{
	/**
	 * Loaded once, at class initialization, from the documentStyle.xml resource next to RichView.
	 * Contexts receive clones of it through createDefaultDocumentStyleFileChain.
	 */
	private static final StyleFileChain STYLE_FILE_CHAIN = new StyleFileChain(StyleFile.loadFile(
			ResourceManager.getInputStream("documentStyle.xml", RichView.class),
			ClassUtils.getShortClassName(RichView.class)));

	private Document document;
	private boolean verticalPadding = true;

	/**
	 * Built once per class load. Each context starts with its own clone, so tags registered on one
	 * context's registry stay out of the others, though the value table is shared with this
	 * instance.
	 */
	public static final DefaultObjectRegistry DEFAULT_REGISTRY = new DefaultObjectRegistry();
	private IObjectRegistry registry = DEFAULT_REGISTRY.clone();

	private ElementReferences references = new ElementReferences();
	private IHyperlinkTarget[] externalObjects;
	private IInputStreamFactory factory;

	private StyleFileChain styleFileChain;

	private StructuredCounter counter = new StructuredCounter();

	private Reader reader;

	private boolean lazyBinaryDataLoading;

	private DocumentExternals externals = new DocumentExternals();

	private Locale locale; // may be null

	/**
	 * Uses the default style chain and leaves externalObjects null.
	 */
	private DocumentBuildContext()
	{
		styleFileChain = createDefaultDocumentStyleFileChain();
	}

	private DocumentBuildContext(StyleFileChain styleFileChain, IHyperlinkTarget[] externalObjects)
	{
		this.styleFileChain = styleFileChain;
		this.externalObjects = externalObjects;
	}

	public DocumentBuildContext(File file) throws IOException
	{
		this(file, createDefaultDocumentStyleFileChain(), null);
	}

	public DocumentBuildContext(File file, StyleFileChain styleFileChain, IHyperlinkTarget[] externalObjects) throws IOException
	{
		this(styleFileChain, externalObjects);
		// Bytes pass through SignatureSkipStream and a buffer before being decoded with
		// StringUtils.UTF8. Nothing here closes the file stream; it stays open until the reader is
		// closed.
		reader = new InputStreamReader(new BufferedInputStream(new SignatureSkipStream(new FileInputStream(file))),
				StringUtils.UTF8);
	}

	public DocumentBuildContext(InputStream stream) throws IOException
	{
		this();
		reader = new InputStreamReader(new BufferedInputStream(new SignatureSkipStream(stream)), StringUtils.UTF8);
	}

	public DocumentBuildContext(File file, IHyperlinkTarget[] externalObjects) throws IOException
	{
		this(file, createDefaultDocumentStyleFileChain(), externalObjects);
	}

	public DocumentBuildContext(Reader reader, StyleFileChain styleFileChain, IHyperlinkTarget[] externalObjects)
	{
		this(styleFileChain, externalObjects);
		this.reader = reader;
	}

	public DocumentBuildContext(Reader reader)
	{
		this();
		this.reader = reader;
	}

	public DocumentBuildContext(Reader reader, IHyperlinkTarget[] externalObjects)
	{
		this(reader, createDefaultDocumentStyleFileChain(), externalObjects);
	}

	public DocumentBuildContext(StyleFileChain styleFileChain, ElementReferences references, IHyperlinkTarget[] externalObjects,
			String localName, IInputStreamFactory factory) throws IOException
	{
		this(styleFileChain, externalObjects);
		this.references = references;
		this.externalObjects = externalObjects;
		this.factory = factory;
		// Reads the named entry from the factory. The factory is kept because loadExternals passes
		// it to externals.maybeLoad.
		reader = new InputStreamReader(new SignatureSkipStream(factory.getInputStream(localName)), StringUtils.UTF8);
	}

	public DocumentBuildContext(String localName, IInputStreamFactory factory) throws IOException
	{
		this();
		this.factory = factory;
		reader = new InputStreamReader(
				new SignatureSkipStream(factory.getInputStream(localName)), StringUtils.UTF8);
	}

	/**
	 * The factory is closed in finally, even when Document.load throws, so reads through it are
	 * only possible inside Document.load.
	 */
	public static Document load(String localName, File zipFile) throws IOException
	{
		ZipInputStreamFactory factory = null;
		try
		{
			factory = new ZipInputStreamFactory(zipFile);
			DocumentBuildContext context = new DocumentBuildContext(localName, factory);
			return Document.load(context);
		}
		finally
		{
			if (factory != null)
				factory.close();
		}
	}

	public final ElementReferences getReferences()
	{
		return references;
	}

	public final Document getDocument()
	{
		if (document == null)
		{
			// The new document gets this context's registry; a registry set later is not passed to
			// it.
			document = new Document(registry);
			// Shares this context's externals object with the new document.
			if (externals != null)
				document.setExternals(externals);
			else
				externals = document.getExternals();
		}
		return document;
	}

	public void setDocument(Document document)
	{
		this.document = document;
	}

	public IInputStreamFactory getFactory()
	{
		return factory;
	}

	public ElementProxy getElementProxy(String id)
	{
		// Returns null when no element proxy index is present.
		return externals.getElementProxyIndex() != null ? externals.getElementProxyIndex().get(id) : null;
	}

	public final IHyperlinkTarget[] getExternalObjects()
	{
		return externalObjects;
	}

	public StyleFileChain getStyleFileChain()
	{
		return styleFileChain;
	}

	public StructuredCounter getCounter()
	{
		return counter;
	}

	/**
	 * Reads the document field directly, so getDocument or setDocument must run first, or this
	 * throws NullPointerException.
	 */
	public void finish()
	{
		finish(document.getRootSection());
	}

	public void finish(IContentElement root)
	{
		// The tree first registers into a fresh Serializer, and references then update from it, so
		// this belongs after the whole tree is built.
		Serializer serializer = new Serializer();
		root.register(serializer);
		references.update(serializer);
	}

	public void addStyleFileChain(StyleFile styleFile)
	{
		// addFirst places the new style file ahead of the files already in the chain.
		styleFileChain.addFirst(styleFile);
	}

	public static StyleFileChain createDefaultDocumentStyleFileChain()
	{
		return STYLE_FILE_CHAIN.clone();
	}

	public Reader getReader()
	{
		return reader;
	}

	public IObjectRegistry getRegistry()
	{
		return registry;
	}

	public void setLazyBinaryDataLoading(boolean lazyBinaryDataLoading)
	{
		this.lazyBinaryDataLoading = lazyBinaryDataLoading;
	}

	public boolean isLazyBinaryDataLoading()
	{
		return lazyBinaryDataLoading;
	}

	public void setExternals(DocumentExternals externals)
	{
		// Keeps externals non-null, which getElementProxy, getIndexEntry and loadExternals rely
		// on.
		if (externals == null)
			throw new IllegalArgumentException("cannot be null");
		this.externals = externals;
	}

	public DocumentExternals getExternals()
	{
		return externals;
	}

	public IndexEntry getIndexEntry(String id)
	{
		// Returns null when no user index is present.
		return externals.getUserIndex() != null ? externals.getUserIndex().getEntryById(id) : null;
	}

	public void loadExternals() throws IOException
	{
		// The order matters. The document is created if needed and given the externals, the
		// externals then load through the factory, and any document styles they carry are put at
		// the front of the style chain.
		getDocument().setExternals(externals);
		externals.maybeLoad(factory);
		if (externals.getDocumentStyles() != null)
			addStyleFileChain(externals.getDocumentStyles());
	}

	/**
	 * Debug entry point that turns on FINEST console logging for one logger and runs
	 * testLoadUserIndex.
	 */
	public static void main(String[] args) throws IOException
	{
		LoggerUtils.setConsoleOutput(Logger.getLogger("org.jallerex.richView.model"), Level.FINEST);
		testLoadUserIndex();
	}

	private static void testLoadUserIndex() throws IOException
	{
		// Opens a zip factory and closes it in finally, logging before and after the open.
		ZipInputStreamFactory fac = null;
		LoggerUtils.fine(DocumentBuildContext.class, "loading index");
		try
		{
			fac = new ZipInputStreamFactory("c:\\user\\jdoe\\KSMSA\\ksmsaWebData\\notes\\control.zip");
			LoggerUtils.fine(DocumentBuildContext.class, "done");
		}
		finally
		{
			if (fac != null)
				fac.close();
		}
	}

	public void setRegistry(IObjectRegistry registry)
	{
		this.registry = registry;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		// Keeps the externals' locale in step with this context. A null locale is allowed.
		this.locale = locale;
		if (externals != null)
			externals.setLocale(locale);
	}

	public void setVerticalPadding(boolean verticalPadding)
	{
		// Defaults to true and is only stored here for readers of getVerticalPadding.
		this.verticalPadding = verticalPadding;
	}

	public boolean getVerticalPadding()
	{
		return verticalPadding;
	}
}
