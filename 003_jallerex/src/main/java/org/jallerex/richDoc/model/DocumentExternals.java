/*
 * Holds the parts stored beside a document's content: table of contents, element id index, user
 * index, bibliography, view and document styles and string table, together with a manager and a
 * locale. maybeLoad and reload read every part through one input stream factory, and save writes
 * them back through an output stream factory. Both load methods set the shared loaded flag, so
 * after a reload later maybeLoad calls read nothing.
 */
package org.jallerex.richDoc.model;

import java.io.IOException;
import java.util.Locale;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.lang.PublicCloneable;

/**
 * The components of a document other than the content itself. Keeps track of all additional
 * documents that belong to document structure. Includes the relevant ElementProxyIndex and Toc.
 * Used for loading, reloading and saving purposes.
 */
public class DocumentExternals implements PublicCloneable
{

	private UserIndex userIndex;
	private Bibliography bibliography;
	private SectionProxy toc;
	private StyleFile documentStyles, viewStyles;
	private StringTable stringTable;
	private ElementProxyIndex elementProxyIndex;
	private DocumentExternalsManager manager;
	/**
	 * Set to true only after every part has loaded; once true, maybeLoad returns without reading.
	 */
	private boolean loaded;
	private Locale locale;

	/**
	 * The locale stays null until setLocale is called.
	 */
	public DocumentExternals()
	{
	}

	public DocumentExternals(Locale locale)
	{
		this.locale = locale;
	}

	public Bibliography getBibliography()
	{
		return bibliography;
	}

	public void setBibliography(Bibliography bibliography)
	{
		this.bibliography = bibliography;
	}

	public ElementProxyIndex getElementProxyIndex()
	{
		return elementProxyIndex;
	}

	public void setElementProxyIndex(ElementProxyIndex elementProxyIndex)
	{
		this.elementProxyIndex = elementProxyIndex;
	}

	public StyleFile getDocumentStyles()
	{
		return documentStyles;
	}

	public void setDocumentStyles(StyleFile documentStyles)
	{
		this.documentStyles = documentStyles;
	}

	public StringTable getStringTable()
	{
		return stringTable;
	}

	public void setStringTable(StringTable stringTable)
	{
		this.stringTable = stringTable;
	}

	public SectionProxy getToc()
	{
		return toc;
	}

	public void setToc(SectionProxy toc)
	{
		this.toc = toc;
	}

	public UserIndex getUserIndex()
	{
		return userIndex;
	}

	public void setUserIndex(UserIndex userIndex)
	{
		this.userIndex = userIndex;
	}

	public StyleFile getViewStyles()
	{
		return viewStyles;
	}

	public void setViewStyles(StyleFile viewStyles)
	{
		this.viewStyles = viewStyles;
	}

	/**
	 * False both for a null and for an empty bibliography, so save writes neither.
	 */
	public boolean hasBibliography()
	{
		return bibliography != null && !bibliography.isEmpty();
	}

	public boolean hasStringTable()
	{
		return stringTable != null && !stringTable.isEmpty();
	}

	public DocumentExternalsManager getManager()
	{
		return manager;
	}

	public void setManager(DocumentExternalsManager manager)
	{
		this.manager = manager;
	}

	/**
	 * If any load throws, loaded stays false and the next call starts over, while the parts
	 * already set keep their new values.
	 */
	public void maybeLoad(IInputStreamFactory streamFactory) throws IOException
	{
		if (loaded)
			return;
		setToc(SectionProxy.load(streamFactory));
		setElementProxyIndex(ElementProxyIndex.load(streamFactory));
		setUserIndex(UserIndex.load(streamFactory));
		setBibliography(Bibliography.load(streamFactory));
		setViewStyles(StyleFile.loadFile(streamFactory, "viewStyles.xml"));
		setDocumentStyles(StyleFile.loadFile(streamFactory, "documentStyles.xml"));
		setStringTable(StringTable.load(streamFactory));
		loaded = true;
	}

	/**
	 * Does the same reads as maybeLoad but ignores the loaded flag, so every part is replaced even
	 * if already loaded.
	 */
	public void reload(IInputStreamFactory streamFactory) throws IOException
	{
		setToc(SectionProxy.load(streamFactory));
		setElementProxyIndex(ElementProxyIndex.load(streamFactory));
		setUserIndex(UserIndex.load(streamFactory));
		setBibliography(Bibliography.load(streamFactory));
		setViewStyles(StyleFile.loadFile(streamFactory, "viewStyles.xml"));
		setDocumentStyles(StyleFile.loadFile(streamFactory, "documentStyles.xml"));
		setStringTable(StringTable.load(streamFactory));
		loaded = true;
	}

	/**
	 * The table of contents and the element id index are used without a null check, so both must
	 * be set before saving. The user index, string table and document styles are written only when
	 * non-null, and the bibliography only when hasBibliography finds it non-empty.
	 */
	public void save(IOutputStreamFactory streamFactory) throws IOException
	{
		getToc().write(streamFactory);
		if (getUserIndex() != null)
			getUserIndex().writeXml(streamFactory);
		getElementProxyIndex().writeXml(streamFactory);
		if (hasBibliography())
			getBibliography().writeXml(streamFactory);
		if (stringTable != null)
			stringTable.writeXml(streamFactory);
		if (documentStyles != null)
			documentStyles.writeXml(streamFactory, "documentStyles.xml");
		// viewStyles are not saved here
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	/**
	 * Shallow copy from Object.clone: the clone shares the same part objects, manager and locale
	 * with the original.
	 */
	@Override
	public DocumentExternals clone()
	{
		try
		{
			return (DocumentExternals) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException();
		}
	}
}
