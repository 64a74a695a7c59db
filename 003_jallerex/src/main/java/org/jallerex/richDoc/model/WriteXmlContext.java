/*
 * Holds the XmlWriter and the shared state for one XML serialization pass: external objects
 * numbered by position, embedded file paths, user values and deferred Runnables. Output goes to a
 * Writer, an OutputStream, a plain file, or entries created by an IOutputStreamFactory such as a
 * zip. With a factory, createWriter(String) can be called again to move output to a new entry, and
 * each call first closes the previous one. close() flushes and closes the current stream, then
 * runs the pending operations in the order they were added, then closes the factory. The
 * no-argument constructor writes into a NullOutputStream and marks the context as dummy.
 */
package org.jallerex.richDoc.model;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.NullOutputStream;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.XmlWriter;

public class WriteXmlContext
{
	private XmlWriter writer;

	/**
	 * Objects referenced from the output, identified by their index in this list;
	 * addExternalObject keeps entries unique by equals.
	 */
	private ArrayList<Object> externalObjects = new ArrayList<Object>();

	private ArrayList<String> embeddedFiles = new ArrayList<String>();

	/**
	 * Only the factory-based constructors create this list, so addOperation and close's operation
	 * loop depend on one of them having been used.
	 */
	private ArrayList<Runnable> pendingOperations;

	private IOutputStreamFactory factory;
	/**
	 * createWriter copies this value into each new XmlWriter, so it must be set before a writer is
	 * created; setFormat updates both.
	 */
	private boolean format = true;

	/**
	 * The default of -1 makes shouldWriteExternalsInline true unless fragment is set.
	 */
	private int splitLevel = -1;

	/**
	 * Only createWriter(String) sets this; for the Writer and OutputStream constructors it stays
	 * null, so closeWriter only flushes.
	 */
	private OutputStream writerStream;

	private boolean dummy, fragment;

	private boolean writeAutoText;

	private boolean writeUneditable;

	private Hashtable<Object, Object> userValues = new Hashtable<Object, Object>();

	public WriteXmlContext(XmlWriter writer)
	{
		this.writer = writer;
	}

	public void setSplitLevel(int level)
	{
		this.splitLevel = level;
	}

	public int getSplitLevel()
	{
		return splitLevel;
	}

	public WriteXmlContext(File file, boolean format) throws IOException
	{
		// Assigned before createWriter so the new XmlWriter picks it up.
		this.format = format;
		IOUtils.mkdirs(file);
		createWriter(file.getPath());
	}

	public WriteXmlContext(Writer w, boolean omitDecl, boolean format) throws IOException
	{
		this.format = format;
		createWriter(w, omitDecl);
	}

	public WriteXmlContext(Writer writer) throws IOException
	{
		createWriter(writer);
	}

	public WriteXmlContext(OutputStream os) throws IOException
	{
		createWriter(os, true);
	}

	public WriteXmlContext(File file) throws IOException
	{
		this(file, false);
	}

	/**
	 * No writer is created here, so getWriter returns null until createWriter(String) opens a
	 * first entry in the zip.
	 */
	public WriteXmlContext(File outputFile, int splitLevel) throws IOException
	{
		this.factory = new ZipOutputStreamFactory(outputFile);
		pendingOperations = new ArrayList<Runnable>();
		this.splitLevel = splitLevel;
	}

	public WriteXmlContext(File outputFile, String xmlFileName) throws IOException
	{
		this.factory = new ZipOutputStreamFactory(outputFile);
		pendingOperations = new ArrayList<Runnable>();
		createWriter(xmlFileName);
	}

	public WriteXmlContext(IOutputStreamFactory factory, String xmlFileName) throws IOException
	{
		this(factory, xmlFileName, new ArrayList<Runnable>());
	}

	public WriteXmlContext(IOutputStreamFactory factory) throws IOException
	{
		this(factory, null, new ArrayList<Runnable>());
	}

	/**
	 * The list is stored as given, not copied, so several contexts can queue operations into one
	 * list that a single close runs.
	 */
	public WriteXmlContext(IOutputStreamFactory factory, String xmlFileName,
			ArrayList<Runnable> pendingOperations) throws IOException
	{
		this.factory = factory;
		this.pendingOperations = pendingOperations;
		if (xmlFileName != null)
		{
			createWriter(xmlFileName);
		}
	}

	public WriteXmlContext()
	{
		// The output is discarded; isDummy lets callers tell this context apart.
		this(new XmlWriter(new PrintWriter(new NullOutputStream())));
		dummy = true;
	}

	public void createWriter(String fileName) throws IOException
	{
		// Closing first ends the previous entry, so repeated calls write one file per call.
		closeWriter();
		if (factory != null)
		{
			writerStream = new BufferedOutputStream(factory.createFile(fileName));
		}
		else
		{
			writerStream = new BufferedOutputStream(new FileOutputStream(fileName));
		}
		// Entries are always encoded as UTF-8, whatever the platform default.
		Writer writer = new OutputStreamWriter(writerStream, StringUtils.UTF8);
		createWriter(writer);
	}

	protected void createWriter(Writer writer)
	{
		createWriter(writer, true);
	}

	protected void createWriter(Writer writer, boolean omitDecl)
	{
		// The true argument and omitDecl go straight to XmlWriter; omitDecl is true on every path
		// except the Writer/omitDecl constructor.
		this.writer = new XmlWriter(new PrintWriter(writer), true, omitDecl);
		this.writer.setFormat(format);
	}

	protected void createWriter(OutputStream outStream, boolean omitDecl)
	{
		this.writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(outStream,
				StringUtils.UTF8)), true, omitDecl);
		this.writer.setFormat(format);
	}

	public void closeWriter() throws IOException
	{
		if (writer != null)
		{
			// XmlWriter sits on a PrintWriter, so buffered text must be flushed before the
			// underlying stream is closed.
			writer.flush();
		}
		if (writerStream != null)
		{
			// Goes through closeStream so that a factory can finish its entry instead of closing
			// the stream directly.
			closeStream(writerStream);
		}
		writerStream = null;
	}

	public boolean isMultifile()
	{
		// True only for contexts built with a factory and an operation list, that is, the
		// factory-based constructors.
		return pendingOperations != null && factory != null;
	}

	public void setFormat(boolean format)
	{
		this.format = format;
		if (writer != null)
		{
			writer.setFormat(format);
		}
	}

	public void close()
	{
		close(true);
	}

	public void close(boolean closeFactory)
	{
		try
		{
			// The order matters: the XML stream is finished first, then pending operations run
			// while the factory is still open and can create more files, and the factory is closed
			// last.
			closeWriter();
			writer = null;
			if (pendingOperations != null)
			{
				for (Runnable r : pendingOperations)
				{
					r.run();
				}
			}
			// Passing false leaves the factory open so that the caller can keep writing into it.
			if (factory != null && closeFactory)
			{
				factory.close();
			}
		}
		catch (IOException ioe)
		{
			// Callers of close see an unchecked exception: the one built by Exceptions.wrap from
			// the IOException.
			throw Exceptions.wrap(ioe);
		}
	}

	public void addOperation(Runnable r)
	{
		pendingOperations.add(r);
	}

	public ArrayList<Runnable> getPendingOperations()
	{
		return pendingOperations;
	}

	public OutputStream createFile(String fileName) throws IOException
	{
		return factory.createFile(fileName);
	}

	/**
	 * Delegates to the factory with the entry size and checksum known in advance; like
	 * createFile(String), it needs a factory.
	 */
	public OutputStream createFile(String fileName, long uncompressedSize, long crc32)
			throws IOException
	{
		return factory.createFile(fileName, uncompressedSize, crc32);
	}

	public void closeStream(OutputStream os) throws IOException
	{
		if (factory != null)
		{
			factory.closeStream(os);
		}
		else
		{
			os.close();
		}
	}

	public final <T> T[] getExternalObjects(Class<T> clazz)
	{
		// The array has the runtime type clazz, so toArray throws ArrayStoreException if any
		// stored object is not an instance of it.
		@SuppressWarnings("unchecked")
		T[] result = (T[]) Array.newInstance(clazz, externalObjects.size());
		return externalObjects.toArray(result);
	}

	public Object[] getExternalObjects()
	{
		return externalObjects.toArray(new Object[externalObjects.size()]);
	}

	/**
	 * Returns a stable index for the object. For example, adding A gives 0, then B gives 1, and
	 * adding A again gives 0 with no new entry.
	 */
	public int addExternalObject(Object o)
	{
		if (o instanceof ObjectHyperlinkTarget)
		{
			// A hyperlink target is stored as the object it wraps, so the target and its object
			// share one index.
			o = ((ObjectHyperlinkTarget) o).getObject();
		}

		// indexOf compares by equals with a linear scan.
		int res = externalObjects.indexOf(o);
		if (res == -1)
		{
			res = externalObjects.size();
			externalObjects.add(o);
		}

		return res;
	}

	public final XmlWriter getWriter()
	{
		return writer;
	}

	public IOutputStreamFactory getFactory()
	{
		return factory;
	}

	public boolean isDummy()
	{
		return dummy;
	}

	/**
	 * For example, splitLevel -1 or 0 with fragment false gives true; splitLevel 2, or fragment
	 * true, gives false.
	 */
	public boolean shouldWriteExternalsInline()
	{
		return getSplitLevel() <= 0 && !fragment;
	}

	public void setFragment(boolean fragment)
	{
		this.fragment = fragment;
	}

	public boolean isFragment()
	{
		return fragment;
	}

	public boolean writeAutoText()
	{
		return writeAutoText;
	}

	public void setWriteAutoText(boolean writeAutoText)
	{
		this.writeAutoText = writeAutoText;
	}

	public void registerEmbeddedFile(String localPath)
	{
		embeddedFiles.add(localPath);
	}

	public List<String> getEmbeddedFiles()
	{
		// A read-only view of the live list, so later registerEmbeddedFile calls show up in it.
		return Collections.unmodifiableList(embeddedFiles);
	}

	public void setWriteUneditable(boolean writeUneditable)
	{
		this.writeUneditable = writeUneditable;
	}

	public boolean isWriteUneditable()
	{
		return writeUneditable;
	}

	public void putUserValue(Object key, Object value)
	{
		userValues.put(key, value);
	}

	public Object getUserValue(Object key)
	{
		return userValues.get(key);
	}
}
