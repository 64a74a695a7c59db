/*
 * Holds a document in memory as a single root Section plus document-wide state: class, split
 * level, locale, styles, externals (bibliography, string table, view and document style files,
 * user index, TOC), embedded file names, animations and an optional undo manager. A document is
 * built by the static factories, parsed by load through the inner XmlHandler, or rebuilt by
 * reserialize. It is written as one XML stream by writeXml, as one file per section by
 * SplittingWriter, or exported as HTML. Editing code reports changes through the fire methods,
 * which clear the id lookup cache where content or children change, notify a snapshot of the
 * listener list and pass any undo record to the undo manager. Many element-interface members throw
 * UnsupportedOperationException, because the document only serves as the top of the element tree.
 */
package org.jallerex.richDoc.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Icon;

import org.jallerex.richDoc.RichDocEditorToolbar;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.style.StyleTemplateGroup;
import org.jallerex.richDoc.style.StylesDecorator;
import org.jallerex.richDoc.view.CaretModel;
import org.jallerex.richDoc.view.CellView;
import org.jallerex.richDoc.view.DocumentView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.StyleParentRedirector;
import org.jallerex.richDoc.view.TableColumnView;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.undo.UndoManager;
import org.jallerex.utils.swing.undo.UndoRecord;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * This class represents a document in memory. A document consists of one root of
 * the type Section, most typically the title section.
 */
public class Document implements ICompoundContentElement<Section>
{
	/**
	 * The single child. It is null until addChild runs and again after removeChild or detachRoot;
	 * while it is null, getID falls back to the id parsed from the document element.
	 */
	private Section root;

	/**
	 * Used only to build schema locations; the part before its hyphen becomes a path segment and
	 * the whole value becomes the file suffix.
	 */
	public static final String SCHEMA_VERSION = "2006-10";

	/**
	 * The document class, whose string form is the key passed to createStyles wherever the styles
	 * are rebuilt.
	 */
	private DocumentClass clazz = DocumentClass.article;

	/**
	 * Filled by registerAnimation or rebuilt from Drawing elements by rebuildAnimations; a clone
	 * starts empty and rebuilds from its own tree.
	 */
	private ArrayList<Animation> animations = new ArrayList<Animation>();

	/**
	 * Free-form data for callers. Hashtable rejects null keys and values. clone does not replace
	 * this field, so a clone shares the same table.
	 */
	private Hashtable<Object, Object> userData = new Hashtable<Object, Object>();

	/**
	 * Names of embedded files; null until an embeddedFiles element is parsed or writeXml refreshes
	 * it. getEmbeddedFiles maps null to an empty list.
	 */
	private ArrayList<String> embeddedFiles;

	/**
	 * Null until createUmanager runs. While it is null, addUndoRecord drops records and undo, redo
	 * and the undo-group calls do nothing. runSilentAction clears it temporarily.
	 */
	private UndoManager undoManager;

	/**
	 * Depth of this document within a split document; 0 for a whole document. Only a nonzero value
	 * is written as an attribute. A value above 0 makes initializeStyles decorate the styles, and
	 * makes updateNumbers leave the root out of the changed set.
	 */
	private int level = 0;

	/**
	 * The registry creates the handlers for content tags during parsing, in XmlHandler.
	 */
	public Document(IObjectRegistry registry)
	{
		this.registry = registry;
	}

	public Document()
	{
		this(new DefaultObjectRegistry());
	}

	public int getLevel()
	{
		return level;
	}

	/**
	 * A document might be a split part of a bigger document. Therefore
	 * knowledge is necessary about this document's location in the bigger
	 * structure. The prefix the document "lives" in is returned.
	 * 
	 * @return Prefix of the element in the order hierarchy.
	 */
	public String getOffMemoryPrefix()
	{
		// Finds this document's TOC node by its id and returns "" when there is none. The node
		// itself is not part of the prefix; only its ancestors are. Example: ancestors top (class
		// null) → "part" → "chapter" give "section.section#part.section#chapter".
		SectionProxy thisDoc = getToc().locateNode(getID());
		if (thisDoc == null)
		{
			return "";
		}
		StringBuilder b = new StringBuilder();
		SectionProxy parent = thisDoc.getParent();
		if (parent != null)
		{
			getOffMemoryPrefix(b, parent);
		}
		return b.toString();
	}

	/**
	 * Recurses to the topmost ancestor first, so segments are appended root to leaf, with a dot
	 * between them and "#class" only when a class is set.
	 */
	private void getOffMemoryPrefix(StringBuilder b, SectionProxy section)
	{
		if (section.getParent() != null)
		{
			getOffMemoryPrefix(b, section.getParent());
			b.append(".");
		}
		b.append("section");
		if (section.getClazz() != null)
		{
			b.append("#" + section.getClazz());
		}
	}

	/**
	 * Holds the bibliography, string table, view and document style files, user index and TOC;
	 * clone gives the copy its own clone of it.
	 */
	private DocumentExternals externals = new DocumentExternals();

	private IObjectRegistry registry;

	/**
	 * Rebuilt by setDocumentStyles, by setDocumentClass and during parsing; setStyles replaces it
	 * directly.
	 */
	private IStyles styles;

	/**
	 * The id attribute of the parsed document element; getID consults it only while root is null.
	 */
	private String id;

	/**
	 * Returns the document's markup.
	 * 
	 * @param tag
	 *            True if markup should include the root tag, false if it should
	 *            be omitted.
	 * 
	 * @return Document's markup.
	 */
	public String getAsMarkup(boolean tag)
	{
		// The markup comes from the root section alone. Without the tag, the root element is
		// stripped from the serialized string.
		String markup = ContentElement.getAsMarkup(root);
		if (!tag)
		{
			return XmlWriter.removeRootElement(markup);
		}
		return markup;
	}

	/**
	 * Writes this document as xml to the writer of the given context.
	 * 
	 * @param context
	 *            target xml context.
	 */
	public void writeXml(WriteXmlContext context)
	{
		// First pass: the root is serialized into a throwaway context only to collect the embedded
		// file names it reports. This makes the embeddedFiles list written below match the current
		// content. The root is therefore serialized twice.
		WriteXmlContext dummyContext = new WriteXmlContext();
		root.writeXml(dummyContext);
		this.setEmbeddedFiles(dummyContext.getEmbeddedFiles());
		context.getWriter().writeStartElement("document",
				new String[] { "id", getID(), "class", clazz.toString(), });
		context.getWriter().writeNoNamespaceSchemaLocation(getRichdocSchemaNamespace("document"));
		if (level != 0)
		{
			context.getWriter().writeAttributeString("level", String.valueOf(level));
		}
		if (locale != null)
		{
			context.getWriter().writeAttributeString("language", locale.toString());
		}
		// Inline mode nests bibliography, view styles, document styles, string table and user
		// index inside the document element. Otherwise none of them is written here, and only the
		// embedded-file list is emitted.
		if (context.shouldWriteExternalsInline())
		{
			if (externals.hasBibliography())
			{
				externals.getBibliography().writeXml(context.getWriter());
			}
			if (externals.getViewStyles() != null)
			{
				externals.getViewStyles().writeXml(context.getWriter(), "viewStyles");
			}
			if (externals.getDocumentStyles() != null)
			{
				externals.getDocumentStyles().writeXml(context.getWriter(), "documentStyles");
			}
			if (externals.hasStringTable())
			{
				writeStringTable(context.getWriter());
			}
			if (externals.getUserIndex() != null)
			{
				externals.getUserIndex().writeXml(context.getWriter());
			}
		}
		else
		{
			if (embeddedFiles != null && !embeddedFiles.isEmpty())
			{
				context.getWriter().writeStartElement("embeddedFiles");
				for (String f : embeddedFiles)
				{
					context.getWriter().writeElement("file", new String[] { "name", f });
				}
				context.getWriter().writeEndElement("embeddedFiles");
			}
		}
		// The root comes after all externals. On reading, the nested handler therefore meets the
		// style files before the first content element, where initializeStyles runs.
		root.writeXml(context);
		context.getWriter().writeEndElement("document");
		// Only flushed, not closed; save closes the context when asked to.
		context.getWriter().flush();
	}

	public static String getRichdocSchemaNamespace(String type)
	{
		// Joins the part of SCHEMA_VERSION before the hyphen, the given type such as "document" or
		// "idIndex", and the full version into a schema file location.
		return "http://richdoc.sourceforge.net/" + StringUtils.getBefore(SCHEMA_VERSION, "-") + "/richDoc-"
				+ type + "-" + SCHEMA_VERSION + ".xsd";
	}

	private void writeStringTable(XmlWriter writer)
	{
		writer.writeStartElement("stringTable");
		// The string table is a LinkedHashMap, so items are written in insertion order.
		for (String key : externals.getStringTable().keySet())
		{
			writer.writeElement("item", new String[] { "key", key, "value", externals.getStringTable().get(key) });
		}
		writer.writeEndElement("stringTable");
	}

	/**
	 * Writes the document (with all subsections) as HTML.
	 * 
	 * @param context
	 *            Target {@link WriteHtmlContext} to write to.
	 * @throws IOException
	 *             Thrown if writing fails.
	 */
	public void exportToHtml(WriteHtmlContext context) throws IOException
	{
		// Closes the context's factory afterwards.
		exportToHtml(context, true);
	}

	public void exportToHtml(WriteHtmlContext context, boolean close) throws IOException
	{
		try
		{
			// The RichView is pointed at this document before writing. Pending jobs run only after
			// the HTML writer has been closed. In finally, the factory is closed when close is
			// true, even if writing failed.
			context.createHtmlWriter();
			context.getRichView().setDocument(this);
			writeHtml(context);
			context.closeHtmlWriter();
			context.runPendingJobs();
		}
		finally
		{
			if (close && context.getFactory() != null)
			{
				context.getFactory().close();
			}
		}
	}

	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException
	{
		// The header receives the title markup, which is null when there is no root.
		context.maybeWriteHeader(getTitleMarkup());

		root.writeHtml(context);
		context.maybeWriteFooter();
	}

	public IObjectRegistry getObjectRegistry()
	{
		return registry;
	}

	public java.util.List<Section> getChildren()
	{
		if (root == null)
		{
			return Collections.emptyList();
		}
		return Collections.singletonList(root);
	}

	public ICompoundContentElement<? extends IContentElement> getContentParent()
	{
		return null;
	}

	/**
	 * Loads a document using the given build context.
	 * 
	 * @param context
	 *            A {@link DocumentBuildContext} providing the markup for a document.
	 * @return The loaded {@link Document}.
	 */
	@SuppressWarnings("unchecked")
	public static Document load(DocumentBuildContext context)
	{
		try
		{
			// Externals such as the TOC or style files are loaded from the factory before parsing,
			// and only when a factory exists. Without one, everything must come from the markup
			// itself.
			if (context.getFactory() != null)
			{
				context.loadExternals();
			}
			// The handler is bound to the context's document, so the parsed state lands on, and is
			// returned as, context.getDocument(), not a new instance.
			RecursiveDescentSaxHandler.parse(context.getReader(), context.getDocument().new XmlHandler(context));
			if (context.getVerticalPadding())
			{
				// Runs only after the whole tree is built, over the root section's closure.
				context.getDocument().getRootSection().updateVerticalPaddingClosure(false);
			}
			context.finish();
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return context.getDocument();
	}

	/**
	 * Builds a fresh style set from the default document chain with the given file placed first.
	 * Any earlier styles, including a StylesDecorator, are discarded.
	 */
	public void setDocumentStyles(StyleFile file)
	{
		// This constructs a completely new style set for the whole
		// document.
		StyleFileChain chain = DocumentBuildContext.createDefaultDocumentStyleFileChain();
		chain.addFirst(file);
		externals.setDocumentStyles(file);
		styles = chain.createStyles(clazz.toString());
	}

	public IStyles getStyles()
	{
		return styles;
	}

	public void setStyles(IStyles styles)
	{
		this.styles = styles;
	}

	public StyleFile getLocalViewStyleFile()
	{
		return externals.getViewStyles();
	}

	public LinkedHashMap<String, String> getStringTable()
	{
		return externals.getStringTable();
	}

	public SectionProxy getToc()
	{
		// Built lazily from the root section and stored in externals, so later calls and split
		// sub-documents sharing externals' TOC reuse it.
		if (externals.getToc() != null)
			return externals.getToc();
		else
		{
			// A placeholder is stored first, so any getToc call made while createSectionNode runs
			// gets it back instead of starting another build.
			externals.setToc(new SectionProxy(null, null, false));
			externals.setToc(SectionProxy.createSectionNode(getRootSection()));
			return externals.getToc();
		}
	}

	/**
	 * Handles the top element of the markup. A document element sets id, class, level and locale,
	 * and returns a nested handler for externals and content. Any other top tag is treated as bare
	 * content with default class and level.
	 */
	public class XmlHandler extends ElementHandlerAdapter
	{
		private DocumentBuildContext context;

		public XmlHandler(DocumentBuildContext context)
		{
			this.context = context;
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			if ("document".equals(tagName))
			{
				String locale = attributes.getValue("language");
				String clazz = attributes.getValue("class");
				id = attributes.getValue("id");
				Document.this.clazz = DocumentClass.fromString(clazz);
				String level = attributes.getValue("level");
				if (level != null)
				{
					// Integer.parseInt throws NumberFormatException on a non-numeric level, and it
					// propagates out of load unchanged.
					Document.this.level = Integer.parseInt(level);
				}
				if (locale != null)
				{
					Document.this.locale = StringUtils.getLocale(locale);
					// The locale is also passed to the build context.
					context.setLocale(Document.this.locale);
				}
				return new ElementHandlerAdapter()
				{
					@Override
					public IElementHandler startChildElement(String tagName, Attributes attributes)
					{
						// "viewStyles" and "styleFile" are both read as the view style file.
						if (tagName.equals("viewStyles") || tagName.equals("styleFile"))
						{
							externals.setViewStyles(new StyleFile());
							return externals.getViewStyles().createHandler();
						}
						else if (tagName.equals("documentStyles"))
						{
							externals.setDocumentStyles(new StyleFile());
							return externals.getDocumentStyles().createHandler();
						}
						else if ("bibliography".equals(tagName) || "references".equals(tagName))
						{
							return parseBibliography();
						}
						else if ("embeddedFiles".equals(tagName))
						{
							// Names are appended to an existing list when one is present. Any
							// child other than file throws from unexpectedTag.
							if (embeddedFiles == null)
								embeddedFiles = new ArrayList();
							return new ElementHandlerAdapter()
							{
								@Override
								public IElementHandler startChildElement(String tagName, Attributes attributes)
								{
									if ("file".equals(tagName))
									{
										embeddedFiles.add(attributes.getValue("name"));
										return NOP;
									}
									else
										throw unexpectedTag(tagName);
								}
							};
						}
						if ("userIndex".equals(tagName))
						{
							UserIndex userIndex = new UserIndex();
							externals.setUserIndex(userIndex);
							return userIndex.new XmlHandler();
						}
						// styles are initialized once the first content element is reached
						initializeStyles();
						// initializeStyles runs for every top-level content element, not only the
						// first, and rebuilds styles from the current chain each time.
						return registry.createHandler(XmlHandler.this.context, tagName, attributes, Document.this);
					}

					@Override
					public void endChildElement(String tagName)
					{
						// Only documentStyles needs work at its end; other children finish without
						// further action.
						if (tagName.equals("documentStyles"))
						{
							// the document styles are added to the style file
							// chain right after they have been parsed
							XmlHandler.this.context.addStyleFileChain(externals.getDocumentStyles());
						}
					}
				};
			}
			// Bare content with no document element gets undecorated styles for the current class
			// before the registry builds the element.
			styles = context.getStyleFileChain().createStyles(clazz.toString());
			return registry.createHandler(context, tagName, attributes, Document.this);
		}

		private IElementHandler parseBibliography()
		{
			Bibliography bibliography = new Bibliography();
			externals.setBibliography(bibliography);
			return bibliography.new XmlHandler();
		}

		private void initializeStyles()
		{
			// Split parts (level > 0) wrap the chain's styles in a StylesDecorator keyed by the
			// prefix from getOffMemoryPrefix, which depends on this document's position in the
			// TOC.
			if (level > 0)
			{
				styles = new StylesDecorator(
						context.getStyleFileChain().createStyles(clazz.toString()), getOffMemoryPrefix());
			}
			else
			{
				styles = context.getStyleFileChain().createStyles(clazz.toString());
			}
		}
	}

	public void save(WriteXmlContext context) throws IOException
	{
		// Closes the context afterwards.
		save(context, true);
	}

	public void save(WriteXmlContext context, boolean close) throws IOException
	{
		try
		{
			// A split level of -1 means a single XML stream. Any other value writes one file per
			// section through SplittingWriter. The context is closed in finally when close is
			// true.
			if (context.getSplitLevel() == -1)
				writeXml(context);
			else
				new SplittingWriter(context).write();
		}
		finally
		{
			if (close)
			{
				context.close();
			}
		}
	}

	public IStyleElement getStyleParent()
	{
		return null;
	}

	/**
	 * This exception indicates that the instantiation of a document element
	 * failed. As document element creation is done in an irregular hierarchical
	 * context, stack traces might be misleading.
	 */
	public class DocumentInstantiationException extends RuntimeException
	{
		/**
		 * Creates a new {@link DocumentInstantiationException}
		 * 
		 * @param inner
		 *            Failed to instantiate the {@link Document} element.
		 */
		public DocumentInstantiationException(Exception inner)
		{
			// An inner class, so each instance belongs to a Document instance.
			super(inner);
		}
	}

	public IViewElement createView(IStyles styles)
	{
		try
		{
			// The root section's view tree is built recursively and added as the DocumentView's
			// child. The root section's view is returned, and any failure is wrapped in
			// DocumentInstantiationException.
			DocumentView docView = new DocumentView(this, styles);
			IViewElement view = createView(null, root, styles);
			docView.addChild(view);
			return view;
		}
		catch (Exception e)
		{
			throw new DocumentInstantiationException(e);
		}
	}

	public static IViewElement createView(ICompoundViewElement parent, IContentElement contentElement, IStyles styles)
			throws Exception
	{
		IViewElement viewElement = null;
		// Depth first: the element's view is created, then each child view is created with it as
		// parent and added in child order. Compound content is assumed to yield a compound view,
		// or the cast fails.
		viewElement = contentElement.createView(parent, styles);
		if (contentElement instanceof ICompoundContentElement)
		{
			ICompoundViewElement compoundViewElement = (ICompoundViewElement) viewElement;

			for (IContentElement e : (ICompoundContentElement<IContentElement>)(ICompoundContentElement)contentElement)
			{
				compoundViewElement.addChild(createView(compoundViewElement, e, styles));
			}
		}
		// When an element's style parent is neither null nor its content parent, the view's style
		// parent is looked up through the parent view, so styling follows the style hierarchy
		// rather than the content tree.
		if (parent != null && contentElement.getStyleParent() != parent.getModel()
				&& contentElement.getStyleParent() != null)
		{
			viewElement.setStyleParent(parent.getViewStyleElement(contentElement.getStyleParent(), styles));
		}
		// A cell bound to a column gets the matching TableColumnView, looked up the same way.
		if (parent != null && contentElement instanceof Cell && ((Cell) contentElement).getColumn() != null)
		{
			((CellView) viewElement).setColumnView((TableColumnView) parent.getViewStyleElement(((Cell) contentElement)
					.getColumn(), styles));
		}
		return viewElement;
	}

	public java.util.List<String> getPathElements()
	{
		ArrayList<String> list = new ArrayList<String>();
		// The document is the top of every path, so its path is this single element.
		list.add("document");
		return list;
	}

	public String getTagName()
	{
		return "document";
	}

	public String getSubTagName()
	{
		return null;
	}

	private ArrayList<IDocumentChangeListener> listeners = new ArrayList<IDocumentChangeListener>();

	/**
	 * Snapshot used for firing. add and remove reset it to null, and the next fire builds a new
	 * copy. Listeners may therefore add or remove listeners during a notification without
	 * disturbing the ongoing loop.
	 */
	private ArrayList<IDocumentChangeListener> listenersCopy;

	/**
	 * Set by fireContentChanged and never reset in this class.
	 */
	private boolean modified;

	private ArrayList<IDocumentChangeListener> getListenersCopy()
	{
		// Lazily rebuilt from listeners after each change to the list.
		if (listenersCopy == null)
		{
			listenersCopy = new ArrayList<IDocumentChangeListener>(listeners);
		}
		return listenersCopy;
	}

	public void addChangeListener(IDocumentChangeListener listener)
	{
		listenersCopy = null;
		listeners.add(listener);
	}

	public void removeChangeListener(IDocumentChangeListener listener)
	{
		listenersCopy = null;
		listeners.remove(listener);
	}

	public void fireContentChanged(IContentElement element, UndoRecord record)
	{
		// Listeners run before the undo record is stored.
		fireContentChanged(element);
		addUndoRecord(record);
	}

	public void fireContentChanged(IContentElement element)
	{
		// Content changes can alter ids and user ids, so cached lookups, including cached misses,
		// are dropped before listeners run. The modified flag is set after all of them return.
		idToElementCache.clear();
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.contentChanged(element);
		}
		modified = true;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void fireStyleChanged(IStyleElement element)
	{
		// Style notifications clear no cache, set no modified flag and record no undo.
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.styleChanged(element);
		}
	}

	public void fireCustomStyleChanged(IStyleElement element)
	{
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.customStyleChanged(element);
		}
	}

	public void fireTagNameChanged(IContentElement element)
	{
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.tagNameChanged(element);
		}
	}

	public void fireChildAdded(CompoundContentElement parent, int index, IContentElement child, UndoRecord record)
	{
		// A null parent denotes the document itself, as addChild passes for the root.
		idToElementCache.clear();
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.childAdded(parent, index, child);
		}
		addUndoRecord(record);
	}

	public void fireNumberChanged(ICompoundContentElement element, String oldNumber, String newNumber)
	{
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.numberChanged(element, oldNumber, newNumber);
		}
	}

	public void fireChildrenAdded(CompoundContentElement parent, int[] indexes, IContentElement[] children,
			UndoRecord record)
	{
		idToElementCache.clear();
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.childrenAdded(parent, indexes, children);
		}
		addUndoRecord(record);
	}

	public void addUndoRecord(UndoRecord record)
	{
		// Null records and a missing undo manager are both ignored.
		if (record != null && undoManager != null)
		{
			undoManager.add(record);
		}
	}

	public void fireChildMoved(ICompoundContentElement oldParent, int oldIndex, ICompoundContentElement newParent,
			int newIndex, IContentElement child)
	{
		// Clears the cache like the other structural events, but no undo record is taken here.
		idToElementCache.clear();
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.childMoved(oldParent, oldIndex, newParent, newIndex, child);
		}
	}

	public void fireChildRemoved(CompoundContentElement parent, int index, IContentElement child, UndoRecord record)
	{
		idToElementCache.clear();
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.childRemoved(parent, index, child);
		}
		addUndoRecord(record);
	}

	public void fireChildrenRemoved(CompoundContentElement parent, int[] indexes, IContentElement[] children,
			UndoRecord record)
	{
		idToElementCache.clear();
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.childrenRemoved(parent, indexes, children);
		}
		addUndoRecord(record);
	}

	public void fireStyleParentChanged(IStyleElement element, IStyleElement oldParent)
	{
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.styleParentChanged(element, oldParent);
		}
	}

	public void fireStyleParentsChanged(StyleParentRedirector redirector)
	{
		for (IDocumentChangeListener listener : getListenersCopy())
		{
			listener.styleParentsChanged(redirector);
		}
		// After listeners see the redirection, each affected content parent gets a content-changed
		// event, which also clears the cache and sets modified.
		for (ICompoundContentElement e : redirector.getContentParents())
		{
			fireContentChanged(e);
		}
	}

	public int addChild(int index, Section element, boolean notify)
	{
		// Indexed insertion is unsupported; a document holds exactly one root.
		throw new UnsupportedOperationException();
	}

	public int addChild(Section element)
	{
		return addChild(element, true);
	}

	public int addChild(Section element, boolean notify)
	{
		// Only one root is allowed; a second call without removing the first throws. The result is
		// always index 0.
		if (root != null)
			throw new IllegalStateException();
		if (!(element instanceof Section))
			throw new IllegalArgumentException();
		root = element;
		// The root's content parent becomes this document, which is how the root reaches it.
		root.setContentParent(this);
		if (notify)
		{
			fireChildAdded(null, 0, element, null);
		}
		return 0;
	}

	public Section removeChild(int index, boolean notify)
	{
		// A local copy keeps the removed section for the event and the return value after the
		// field is cleared.
		Section root = this.root;
		if (root == null)
			throw new IllegalStateException();
		// The root is always at index 0; any other index throws.
		if (index != 0)
			throw new IllegalArgumentException();
		root.setContentParent(null);
		this.root = null;
		if (notify)
		{
			fireChildRemoved(null, 0, root, null);
		}
		return root;
	}

	public CaretModel updateConsistency(int index)
	{
		return null;
	}

	public Section removeChild(Section element)
	{
		// Only the current root, compared by identity, can be removed, and the removal always
		// notifies.
		if (element != root)
			throw new IllegalArgumentException();
		return removeChild(0, true);
	}

	public int indexOf(Section element)
	{
		throw new UnsupportedOperationException();
	}

	public int getChildCount()
	{
		throw new UnsupportedOperationException();
	}

	public Section getChild(int index)
	{
		throw new UnsupportedOperationException();
	}

	public void setContentParent(ICompoundContentElement parent)
	{
		throw new UnsupportedOperationException();
	}

	public boolean join(IContentElement next)
	{
		return false;
	}

	/**
	 * Loaded once, when the class is initialized.
	 */
	private static Icon icon = ResourceManager.getIcon("document.png", Document.class);

	private Locale locale;

	/**
	 * Returned by both isEditable and areChildrenEditable.
	 */
	private boolean editable = true;

	public Icon getIcon()
	{
		return icon;
	}

	public String toString()
	{
		// Example: a root with decorated title "Intro" gives "Document: Intro"; without a root or
		// title it gives "Document".
		String title = null;
		String r = "Document";
		if (root != null)
		{
			title = root.getDecoratedTitle();
		}
		if (title != null)
		{
			r += ": " + title;
		}
		return r;
	}

	public String getTitleMarkup()
	{
		return root != null ? root.getDecoratedTitle() : null;
	}

	public String getTitlePlain()
	{
		return root != null ? root.getTitlePlain() : null;
	}

	public String getTitlePlainNoDecoration()
	{
		// The title is passed through a normal paragraph and its text taken, so only the
		// paragraph's text form of the title is returned. "/untitled/" covers both a missing root
		// and a missing title.
		Section section = getRootSection();
		if (section == null)
		{
			return "/untitled/";
		}
		else
		{
			String title = section.getTitle();
			if (title == null)
			{
				return "/untitled/";
			}
			else
			{
				return Paragraph.createNormalParagraph(title).getText();
			}
		}
	}

	public String getTitlePlainNonNull()
	{
		String title = getTitlePlain();
		// No-break spaces become spaces and each newline becomes two spaces, so the result fits on
		// one line.
		title = StringUtils.simpleReplace(title, "\u00A0", " ");
		title = StringUtils.simpleReplace(title, "\n", "  ");
		return title != null ? title : "/untitled/";
	}

	public static Document createErrorDocument(Throwable t)
	{
		// The title is the throwable's toString; the stack trace goes into one paragraph of class
		// "pre", parsed as preformatted text.
		Document doc = Document.createNew(t.toString());
		Paragraph p = Paragraph.createEmptyParagraph(false);
		p.setClazz("pre");
		p.parsePreformated(StringUtils.getStackTrace(t), null, false);
		doc.getRootSection().addChild(p);
		return doc;
	}

	public static Document createText(String text)
	{
		Document document = new Document();
		// The root is added with notification, although a new document has no listeners yet.
		Section section = new Section("section");
		section.addChild(Paragraph.createNormalParagraph(text));
		document.addChild(section);
		return document;
	}

	public static Document createNew(String title)
	{
		Document document = new Document();
		// Added without notification, unlike the other factories.
		document.addChild(Section.createNewSection(title), false);
		return document;
	}

	public static Document createNew()
	{
		return createNew(Section.createNewSection());
	}

	public static Document createNew(Section section)
	{
		Document document = new Document();
		document.addChild(section);
		return document;
	}

	public static Document createNew(boolean createEmptyParagraph)
	{
		Document document = new Document();
		// When false, the document has no root until addChild is called, and methods that use root
		// directly need one.
		if (createEmptyParagraph)
		{
			Section section = Section.createNewSection();
			section.addChild(Paragraph.createNormalParagraph(""));
			document.addChild(section);
		}
		return document;
	}

	public DocumentClass getDocumentClass()
	{
		return clazz;
	}

	public void setDocumentClass(DocumentClass clazz)
	{
		this.clazz = clazz;
		// Styles are rebuilt from the default chain alone, so a document style file set earlier is
		// not part of the new set. Listeners are then notified and numbering is recomputed for the
		// new class.
		styles = DocumentBuildContext.createDefaultDocumentStyleFileChain().createStyles(clazz.toString());
		fireContentChanged(this);
		updateNumbers();
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void register(Serializer serializer)
	{
		throw new UnsupportedOperationException();
	}

	public String getID()
	{
		// The root's id wins; the parsed id applies only while there is no root.
		return root != null ? root.getID() : id;
	}

	public void setTitle(String title)
	{
		if (root != null)
		{
			root.setTitle(title);
		}
	}

	public boolean hasID()
	{
		// Reports false even though getID can return a value, so ID scans such as
		// getContentElementById never match the document itself.
		return false;
	}

	public void openXml(WriteXmlContext context)
	{
		throw new UnsupportedOperationException();
	}

	public void closeXml(WriteXmlContext context)
	{
		throw new UnsupportedOperationException();
	}

	public void setStyleParent(IStyleElement styleParent, boolean notify)
	{
		throw new UnsupportedOperationException();
	}

	public void openHtml(WriteHtmlContext context)
	{
		throw new UnsupportedOperationException();
	}

	public void closeHtml(XmlWriter writer)
	{
		throw new UnsupportedOperationException();
	}

	public String humanReadableName()
	{
		return "Document '" + StringUtils.shorten(getTitleMarkup(), 40) + "'";
	}

	public boolean areChildrenEditable()
	{
		return editable;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		// Needs a root section, which is told to refresh its editability.
		this.editable = editable;
		root.contentEditableChanged();
	}

	public boolean isContentDeletable()
	{
		return true;
	}

	public Section detachRoot()
	{
		// Unlike removeChild, this fires no event and records no undo; it needs a root.
		Section root = this.root;
		root.setContentParent(null);
		this.root = null;
		return root;
	}

	public Section getRootSection()
	{
		return root;
	}

	public String getHtmlRef()
	{
		throw new UnsupportedOperationException();
	}

	public boolean semEquals(Object obj)
	{
		throw new UnsupportedOperationException();
	}

	public int semHashCode()
	{
		throw new UnsupportedOperationException();
	}

	public MutableStyle getCustomStyle()
	{
		return null;
	}

	public void setCustomStyle(MutableStyle style, boolean notify)
	{
		throw new UnsupportedOperationException();
	}

	public void putCustomStyleValue(String name, Object value)
	{
		throw new UnsupportedOperationException();
	}

	public IndexEntry[] getIndexEntries()
	{
		return null;
	}

	public void setIndexEntries(IndexEntry... indexEntries)
	{
		throw new UnsupportedOperationException();
	}

	public void cleanUp()
	{
		root.cleanUp();
	}

	public void setObject(Object object)
	{
		throw new UnsupportedOperationException();
	}

	public String getAsText()
	{
		return root.getAsText();
	}

	public Object getObject()
	{
		throw new UnsupportedOperationException();
	}

	public void doForAllElements(ElementRunnable runnable)
	{
		if (root != null)
		{
			doForAllElements(root, runnable);
		}
	}

	/**
	 * Callback for doForAllElements, called once for each element in the tree.
	 */
	public interface ElementRunnable
	{
		public void run(IContentElement element);
	}

	/**
	 * Pre-order: each element runs before its children, and children run in iteration order.
	 */
	private void doForAllElements(IContentElement element, ElementRunnable runnable)
	{
		runnable.run(element);
		if (element instanceof ICompoundContentElement)
		{
			ICompoundContentElement<?> compound = (ICompoundContentElement) element;
			for (IContentElement e : compound)
			{
				doForAllElements(e, runnable);
			}
		}
	}

	public boolean canContainCaret()
	{
		return false;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		// Locales are compared by identity, so an equal but distinct Locale still counts as a
		// change. The event fires before the field is assigned, so listeners that call getLocale
		// during it see the old value.
		if (this.locale != locale)
		{
			fireContentChanged(this);
			this.locale = locale;
			if (root != null)
			{
				root.invalidateLocaleCache();
			}
		}
	}

	public void invalidateLocaleCache()
	{
		if (root != null)
		{
			root.invalidateLocaleCache();
		}
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles styles)
	{
		throw new UnsupportedOperationException();
	}

	public IViewStyleElement createView(IViewStyleElement parent, IStyles styles)
	{
		throw new UnsupportedOperationException();
	}

	public void contentEditableChanged()
	{
		throw new UnsupportedOperationException();
	}

	public String getTooltipText()
	{
		return null;
	}

	public void setID(String id)
	{
		throw new UnsupportedOperationException();
	}

	public void setUserID(String id)
	{
		throw new UnsupportedOperationException();
	}

	public String getUserId()
	{
		throw new UnsupportedOperationException();
	}

	public Style getStyle()
	{
		throw new UnsupportedOperationException();
	}

	public String getHyperlinkText(boolean includeName, String morph, Locale locale)
	{
		throw new UnsupportedOperationException();
	}

	public void updateNumbers()
	{
		// Whole documents (level 0) always mark the root as changed; split parts only report
		// structures whose numbers really change.
		updateNumbers(level == 0);
	}

	public void updateNumbers(final boolean updateRoot)
	{
		// Runs without an undo manager, so renumbering records no undo. numberingChanged is called
		// only when at least one structure is in the changed set.
		runSilentAction(new Runnable()
		{
			public void run()
			{
				StructuredCounter counter = new StructuredCounter();
				HashSet<INumberedElement> changedStructures = new HashSet<INumberedElement>();
				if (updateRoot)
				{
					changedStructures.add(getRootSection());
				}
				root.updateNumbers(counter, changedStructures);
				if (!changedStructures.isEmpty())
				{
					root.numberingChanged(changedStructures);
				}
			}
		});
	}

	public void updateNumbers(StructuredCounter counter, HashSet<INumberedElement> changedStructures)
	{
		throw new UnsupportedOperationException();
	}

	public void numberingChanged(HashSet<INumberedElement> changedStructures)
	{
		throw new UnsupportedOperationException();
	}

	public Iterator<Section> iterator()
	{
		if (root != null)
		{
			return Collections.singletonList(root).iterator();
		}
		else
		{
			return Collections.EMPTY_LIST.iterator();
		}
	}

	public void removeChildren(int start, int end)
	{
		throw new UnsupportedOperationException();
	}

	public void removeChildren(int[] indices)
	{
		throw new UnsupportedOperationException();
	}

	public void addChildren(Section[] elements, int[] inices)
	{
		throw new UnsupportedOperationException();
	}

	public int addChildren(Section[] elements, int index)
	{
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("unchecked")
	public Document clone(CloneContext context)
	{
		try
		{
			// super.clone copies every field shallowly. The fields replaced below get per-copy
			// state, while registry, styles, undoManager, userData and the embeddedFiles list stay
			// shared with the original.
			Document clone = (Document) super.clone();
			// The mapping from this document to its clone is registered before the root is cloned,
			// so it already exists while the tree is copied.
			context.register(this, clone);
			clone.root = context.cloneObject(root);
			clone.listeners = new ArrayList<IDocumentChangeListener>();
			clone.listenersCopy = null;
			clone.idToElementCache = new HashMap<String, IContentElement>();
			clone.animations = new ArrayList<Animation>();
			clone.customNotificationListeners = new ArrayList<CustomNotification>();
			clone.externals = externals.clone();
			// Animations are collected from the cloned tree, not copied from the original.
			clone.rebuildAnimations();
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

	public Iterable<Word> getWords()
	{
		return root.getWords();
	}

	/**
	 * Writes the document through the context's factory as several files. These are one XML file
	 * per section given its own file, the TOC, idIndex.xml, the user index, the bibliography,
	 * viewStyles.xml and documentStyles.xml.
	 */
	public class SplittingWriter
	{
		private WriteXmlContext context;

		/**
		 * IDs of sections written to files of their own. getSplitSectionId uses them to find each
		 * element's containing file.
		 */
		HashSet<String> splitSections = new HashSet<String>();

		public SplittingWriter(WriteXmlContext context)
		{
			this.context = context;
		}

		public void write() throws IOException
		{
			// The output of this pass does not go to the factory; the pass runs writeXml's side
			// effects, such as refreshing the embedded-file list.
			Document.this.writeXml(new WriteXmlContext());
			// Sections must be written first: splitSections is filled there and then read by
			// writeIdIndex and updateUserIndex.
			SectionProxy root = writeDocumentSections(null, Document.this.getRootSection(), 0);
			root.write(context.getFactory());
			writeIdIndex();
			updateUserIndex();
			if (getUserIndex() != null)
			{
				getUserIndex().writeXml(context.getFactory());
			}
			if (getBibliography() != null)
			{
				getBibliography().writeXml(context.getFactory());
			}
			if (getLocalViewStyleFile() != null)
			{
				getLocalViewStyleFile().save(context.getFactory(), "viewStyles.xml");
			}
			writeDocumentStyle();
		}

		private void updateUserIndex()
		{
			// Each index entry of every style element gets a target holding the element's ID, its
			// nearest Section ancestor's ID, the ID of the split section containing it, and its
			// fragment.
			for (IStyleElement element : getRootSection().getStyleElements())
			{
				IndexEntry[] entries = element.getIndexEntries();
				if (entries != null)
				{
					Section innerSection = StyleElement.getStyleAncestorOfType(element, Section.class);
					String outerSectionId = getSplitSectionId(element);
					String fragment = element.getFragment();
					for (IndexEntry entry : entries)
					{
						entry.addTarget(new IndexEntryTargetProxy(element.getID(), innerSection.getID(), outerSectionId,
								fragment));
					}
				}
			}
		}

		private void writeDocumentStyle() throws IOException
		{
			if (externals.getDocumentStyles() != null)
			{
				externals.getDocumentStyles().writeXml(context.getFactory(), "documentStyles.xml");
			}
		}

		public SectionProxy writeDocumentSections(SectionProxy parentGroup, Section section, int level)
				throws IOException
		{
			// A section gets its own file when its depth is at most the split level and it is
			// either the root or shown in the TOC. Example with split level 1: the root always
			// does, level-1 sections do when showInToc, deeper ones never do.
			boolean hasFile = level <= context.getSplitLevel() && (level == 0 || section.showInToc());
			SectionProxy proxy = new SectionProxy(section.getID(), section.getTitle(), hasFile);
			// As in Section.writeXml, a section without a title is hidden from the TOC, unless it
			// gets a file of its own, whose page is written.
			proxy.setShowInToc(section.showInToc() && (hasFile || section.getTitleParagraph() != null));
			// Subsections are handled before this section's own file is written, so the whole
			// subtree's proxies are attached first.
			if (parentGroup != null)
			{
				parentGroup.getChildren().add(proxy);
			}
			proxy.setDecoratedNumber(section.getDecoratedNumber());

			for (Section subSection : section.getSubsections(false))
			{
				writeDocumentSections(proxy, subSection, level + 1);
			}
			if (hasFile)
			{
				splitSections.add(section.getID());
				Document doc = new Document(new DefaultObjectRegistry());

				CloneContext cloneContext = new CloneContext(section);
				section.getID();
				Section clone = section.clone(cloneContext);

				// Below the split level, the subsections that getSubsections(true) returns are
				// removed from the clone; at the split level the clone keeps its whole subtree.
				// Example with split level 2: a level-1 file keeps no subsections, while a level-2
				// file holds everything beneath it.
				if (level != context.getSplitLevel())
				{
					ArrayList<Section> subSections = CollectionUtils.createList(clone.getSubsections(true));
					for (Section subSection : subSections)
					{
						clone.removeChild(subSection, false);
					}
				}
				doc.addChild(clone);
				doc.setLevel(level);
				// The sub-document shares the full TOC, so getOffMemoryPrefix and getProxy resolve
				// against the whole structure. It takes the class, locale and level of its source.
				doc.getExternals().setToc(getExternals().getToc());
				doc.setDocumentClass(Document.this.getDocumentClass());
				doc.setLocale(section.getLocale());
				// Each file is named after the cloned section's ID plus ".xml" and shares the
				// outer context's pending operations.
				WriteXmlContext innerContext = new WriteXmlContext(context.getFactory(),
						clone.getID() + ".xml", context.getPendingOperations());
				doc.writeXml(innerContext);
				innerContext.closeWriter();
			}
			return proxy;
		}

		private void writeIdIndex() throws IOException
		{
			OutputStream stream = null;
			try
			{
				stream = context.getFactory().createFile("idIndex.xml");
				// Written as UTF-8 with one entry per numbered element in the root section's
				// closure. The stream is closed through the factory even when writing fails.
				XmlWriter writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(stream, StringUtils.UTF8)));
				writer.writeStartElement("idIndex");
				writer.writeNoNamespaceSchemaLocation(getRichdocSchemaNamespace("idIndex"));
				for (IContentElement element : getRootSection().getChildrenClosure(false))
				{
					writeIdIndex(writer, element);
				}
				writer.writeEndElement("idIndex");
				writer.flush();
			}
			finally
			{
				if (stream != null)
				{
					context.getFactory().closeStream(stream);
				}
			}

		}

		private void writeIdIndex(XmlWriter writer, IContentElement element)
		{
			// Only numbered elements are indexed; all others are skipped.
			if (element instanceof INumberedElement)
			{
				INumberedElement numbered = (INumberedElement) element;
				writer.writeStartElement("entry", XmlContentType.MIXED, new String[] { "outerId",
						getSplitSectionId(element), "innerId", numbered.getInnerSectionID(), "id", element.getID(),
						"localNumber", numbered.getLocalNumber(), "number",
						numbered.getHyperlinkText(false, null, null), });
				writer.writeAttributeString("decoratedNumber", ContentElement.getDecoratedNumber(numbered));
				writer.writeAttributeString("targetNumber", numbered.getHyperlinkText(true, null, null));
				if (numbered instanceof ITitledElement)
				{
					String title = ((ITitledElement) numbered).getTitle();
					if (title != null)
					{
						// The title is written raw as mixed content, so its markup is kept
						// unescaped.
						writer.writeRaw(title);
					}
				}
				writer.writeEndElement("entry");
			}
		}

		private String getSplitSectionId(IStyleElement element)
		{
			// Walks up the style parents until it reaches a section whose ID is in splitSections.
			// The root section is always added there by writeDocumentSections, since level 0
			// always gets a file.
			if (element instanceof Section && ((Section) element).hasID()
					&& splitSections.contains(((Section) element).getID()))
			{
				return ((Section) element).getID();
			}
			return getSplitSectionId(element.getStyleParent());
		}

		public HashSet<String> getSplitSections()
		{
			return splitSections;
		}
	}

	public UserIndex getUserIndex()
	{
		return externals.getUserIndex();
	}

	public UserIndex getUserIndex(boolean create)
	{
		// With create set, a missing index is created and stored in externals, so later calls
		// return the same instance.
		UserIndex userIndex = externals.getUserIndex();
		if (userIndex == null && create)
		{
			userIndex = new UserIndex();
			externals.setUserIndex(userIndex);
		}
		return userIndex;
	}

	public String getSectionTitle(SectionProxy toc)
	{
		throw new UnsupportedOperationException();
	}

	public String getInnerSectionID()
	{
		throw new UnsupportedOperationException();
	}

	public String getOuterSectionID()
	{
		throw new UnsupportedOperationException();
	}

	public String getFragment()
	{
		throw new UnsupportedOperationException();
	}

	public Bibliography getBibliography()
	{
		return externals.getBibliography();
	}

	public DocumentExternals getExternals()
	{
		return externals;
	}

	public void setExternals(DocumentExternals externals) {
		this.externals = externals;
	}

	public boolean styleApplies(String category, String styleName)
	{
		throw new UnsupportedOperationException();
	}

	public int getIndentLevel()
	{
		return 0;
	}

	public String getClazz()
	{
		return null;
	}

	public void setClazz(String clazz)
	{
		throw new UnsupportedOperationException();
	}

	public boolean hasMultipleFiles()
	{
		// True as soon as any TOC node carries an ID other than the root's. Without a TOC, or when
		// every node has the root's ID, the result is false.
		if (externals != null && externals.getToc() != null)
		{
			for (SectionProxy proxy : externals.getToc().getChildrenClosure(true))
			{
				if (!proxy.getID().equals(root.getID()))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	public IContentElement resolve(IContentElement ancestor)
	{
		throw new UnsupportedOperationException();
	}

	public ElementPointer createPointer()
	{
		throw new UnsupportedOperationException();
	}

	public static Document fromMarkup(String text)
	{
		// Parses with a build context over the string; parse failures surface as runtime
		// exceptions from load.
		return load(new DocumentBuildContext(new StringReader(text)));
	}

	public SectionProxy getProxy()
	{
		// Looks this document up in the TOC by its ID, building the TOC first if needed.
		return getToc().locateNode(getID());
	}

	public void copySelectionAsText(StringBuilder buffer, int width)
	{
		throw new UnsupportedOperationException();
	}

	public void removeChildren(Section[] children)
	{
		throw new UnsupportedOperationException();
	}

	public boolean relevantProperty(String propertyName)
	{
		throw new UnsupportedOperationException();
	}

	public static String getTitle(File file)
	{
		try
		{
			// Only zip files are examined, through their "toc.xml" entry. Non-zip files, a missing
			// entry and any IOException all give null. The zip file is closed in finally.
			if (IOUtils.isZipFile(file))
			{
				ZipFile zipFile = null;
				try
				{
					zipFile = new ZipFile(file);
					InputStream stream = zipFile.getInputStream(new ZipEntry("toc.xml"));
					if (stream == null)
					{
						return null;
					}
					final String[] title = new String[1];
					RecursiveDescentSaxHandler.parse(stream, new ElementHandlerAdapter()
					{
						@Override
						public IElementHandler startChildElement(String tagName, Attributes attributes)
						{
							// The top element's title attribute wins. Otherwise the raw content of
							// its title child is taken, and every other child is skipped.
							if (attributes.getValue("title") != null)
							{
								title[0] = attributes.getValue("title");
								return NOP;
							}
							else
							{
								return new ElementHandlerAdapter()
								{
									private RawElementHandler handler;

									@Override
									public IElementHandler startChildElement(String tagName, Attributes attributes)
									{
										if ("title".equals(tagName))
										{
											return (handler = new RawElementHandler());
										}
										else
										{
											return NOP;
										}
									}

									@Override
									public void endChildElement(String tagName)
									{
										if ("title".equals(tagName))
										{
											title[0] = handler.toString();
										}
									}
								};
							}
						}
					});
					return title[0];
				}
				finally
				{
					if (zipFile != null)
					{
						zipFile.close();
					}
				}
			}
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public Hashtable<Object, Object> getUserData()
	{
		return userData;
	}

	public StyleTemplateGroup getCustomStyleTemplate()
	{
		throw new UnsupportedOperationException();
	}

	public Document reserialize() throws IOException
	{
		// A full round trip through a string; save closes the output context before the text is
		// parsed back into a new document.
		StringWriter writer = new StringWriter();
		WriteXmlContext oc = new WriteXmlContext(writer);
		save(oc);
		writer.flush();
		DocumentBuildContext ic = new DocumentBuildContext(new StringReader(writer.toString()));
		return load(ic);
	}

	public void update()
	{
		// Walks the root section's style elements and refreshes those that are Updateable.
		for (IStyleElement e : root.getStyleElements())
		{
			if (e instanceof Updateable)
			{
				((Updateable) e).update();
			}
		}
	}

	/**
	 * Note: The document is not ensured to be up-to-date regarding the files
	 * stored.
	 */
	public java.util.List<String> getEmbeddedFiles()
	{
		// Callers get a read-only view of the live list.
		if (embeddedFiles == null)
		{
			return Collections.emptyList();
		}
		else
		{
			return Collections.unmodifiableList(embeddedFiles);
		}
	}

	public void setEmbeddedFiles(Collection<String> embeddedFiles)
	{
		// Copies the collection, so later changes to the argument do not affect the document.
		this.embeddedFiles = new ArrayList<String>(embeddedFiles);
	}

	public boolean isWhite()
	{
		// A document without a root counts as white.
		return root == null || root.isWhite();
	}

	public UndoManager getUndoManager()
	{
		return undoManager;
	}

	public RichView getUndoManagerView()
	{
		// Needs createUmanager to have run; the manager's context is the RichView passed there.
		return (RichView) undoManager.getContext();
	}

	public void startUndoGroup(String displayName)
	{
		if (undoManager != null)
		{
			undoManager.startUndoGroup(displayName);
		}
	}

	public void endUndoGroup()
	{
		if (undoManager != null)
		{
			undoManager.endUndoGroup();
		}
	}

	public void createUmanager(RichView view)
	{
		// Replaces any existing manager, discarding its history.
		undoManager = new UndoManager(view);
	}

	public boolean handleTreeViewProperties(RichView view)
	{
		throw new UnsupportedOperationException();
	}

	public void registerAnimation(Animation animation)
	{
		animations.add(animation);
	}

	public java.util.List<Animation> getAnimations()
	{
		return Collections.unmodifiableList(animations);
	}

	public void rebuildAnimations()
	{
		// Clears first, so repeated calls do not duplicate entries; needs a root.
		animations.clear();
		for (IContentElement e : root.getChildrenClosure(true))
		{
			if (e instanceof Drawing)
			{
				Animation a = ((Drawing) e).getAnimation();
				if (a != null)
				{
					animations.add(a);
				}
			}
		}
	}

	/**
	 * Maps both IDs and user ids to elements and also stores misses as null. It is cleared by
	 * content and child-change events and starts empty in a clone.
	 */
	private HashMap<String, IContentElement> idToElementCache = new HashMap<String, IContentElement>();

	public Set<String> getUserIDs()
	{
		// Keeps traversal order and collapses duplicate user ids.
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		for (IContentElement e : root.getChildrenClosure(true))
		{
			if (e.getUserId() != null)
			{
				set.add(e.getUserId());
			}
		}
		return set;
	}

	/**
	 * Gets the {@link IContentElement} with the given id (ID or user id).
	 * 
	 * @param id
	 * @return element, if it is found, null otherwise.
	 */
	public IContentElement getContentElementById(String id)
	{
		// Misses are cached too, as null, so repeated lookups of an unknown id return null without
		// scanning. The cache is cleared whenever a content or child change is fired, and a clone
		// starts empty.
		if (idToElementCache.containsKey(id))
		{
			return idToElementCache.get(id);
		}
		// The first element in the root's closure that matches wins. For each element, a matching
		// ID is checked before its user id. The id must not be null, because id.equals is called
		// on it.
		IContentElement element = null;
		for (IContentElement e : root.getChildrenClosure(true))
		{
			if (e.hasID() && e.getID().equals(id))
			{
				element = e;
				break;
			}
			if (id.equals(e.getUserId()))
			{
				element = e;
				break;
			}
		}
		idToElementCache.put(id, element);
		return element;
	}

	public String[] getKeys()
	{
		throw new UnsupportedOperationException();
	}

	public void putValue(String key, Object value)
	{
		throw new UnsupportedOperationException();
	}

	public Object getValue(String key)
	{
		throw new UnsupportedOperationException();
	}

	public Scriptable getObject(String name)
	{
		throw new UnsupportedOperationException();
	}

	public void runAtomicAction(String actionName, Runnable action)
	{
		// The group is closed in finally, so an exception from the action still ends it.
		startUndoGroup(actionName);
		try
		{
			action.run();
		}
		finally
		{
			endUndoGroup();
		}
	}

	public void runSilentAction(Runnable action)
	{
		// The manager is restored in finally, so the action's changes never enter undo history
		// even if it throws.
		UndoManager oldUndoManager = undoManager;
		undoManager = null;
		try
		{
			action.run();
		}
		finally
		{
			undoManager = oldUndoManager;
		}
	}

	public void undo()
	{
		if (undoManager != null)
		{
			undoManager.undo();
			// The toolbar is refreshed after undo, and after redo below, to reflect the changed
			// state.
			RichDocEditorToolbar.update();
		}
	}

	public void redo()
	{
		if (undoManager != null)
		{
			undoManager.redo();
			RichDocEditorToolbar.update();
		}
	}

	public Map<String, Object> getCustomValues()
	{
		throw new UnsupportedOperationException();
	}

	public String getDisplayName()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Follows the given child indices starting at the root section.
	 * 
	 * @param path
	 *            child indices, one per level.
	 * @return the element at the path, or null if the path is invalid.
	 */
	public IContentElement getObjectByPath(int[] path)
	{
		// Follows one child index per level from the root section. Example: {2, 0} gives the first
		// child of the root's third child. An empty path returns the root; a non-compound step or
		// an out-of-range index gives null.
		IContentElement element = getRootSection();
		for (int index : path)
		{
			if (!(element instanceof ICompoundContentElement))
			{
				return null;
			}
			ICompoundContentElement<?> comp = (ICompoundContentElement<?>) element;
			if (!(index >= 0 && index < comp.getChildCount()))
			{
				return null;
			}
			element = comp.getChild(index);
		}
		return element;
	}

	public boolean isModelBrowserObject()
	{
		return false;
	}

	public Locale getSafeLocale()
	{
		// Falls back to English when no locale is set.
		return locale != null ? locale : Locale.ENGLISH;
	}

	/**
	 * Iterated directly, without a snapshot; a clone starts with an empty list.
	 */
	private ArrayList<CustomNotification> customNotificationListeners = new ArrayList<CustomNotification>();

	public void addCustomNotificationListener(CustomNotification listener)
	{
		customNotificationListeners.add(listener);
	}

	public void removeCustomNotificationListener(CustomNotification listener)
	{
		customNotificationListeners.remove(listener);
	}

	public void fireCustomNotification(Object tag, Object argument)
	{
		for (CustomNotification l : customNotificationListeners)
		{
			l.notify(tag, argument);
		}
		// With no listener registered, the notification is printed to standard error instead.
		if (customNotificationListeners.isEmpty())
		{
			System.err.println(tag + " " + argument);
		}
	}

	/**
	 * Receives free-form tag and argument pairs sent through fireCustomNotification.
	 */
	public interface CustomNotification
	{
		public void notify(Object tag, Object argument);
	}
}
