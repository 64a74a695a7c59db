/*
 * Manages a book whose sections are stored as "<id>.xml" files in a zip archive or a directory,
 * with a table of contents held in the shared DocumentExternals, shown in a tree and one section
 * file shown in a RichView. Tree selection and hyperlink navigation both lead to
 * setActiveDocument, which saves the shown document, loads the file-backed section and scrolls to
 * the chosen inner section. Writes go through a modification factory opened from the input factory
 * and are finished afterwards, usually in a finally block. visitDocuments batches loading, visitor
 * edits, saving of changed documents and saving of externals into one modification. Renumbering,
 * section creation, deletion, import, export and language changes are built on these pieces.
 */
package org.jallerex.richDoc.app;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.HyperlinkNavigatedAdapter;
import org.jallerex.richDoc.RichDocEditorToolbar;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.gui.IndexEditorDlg;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.export.ExporterBase;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.DocumentExternals;
import org.jallerex.richDoc.model.DocumentExternalsManager;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.model.ElementProxy;
import org.jallerex.richDoc.model.ElementProxyIndex;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.ImageSourceInfo;
import org.jallerex.richDoc.model.InlineBitmap;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.StructuredCounter;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.style.Styles;
import org.jallerex.richDoc.style.StylesDecorator;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.gui.progress.ProgressRunable;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.io.AbstractOutputStreamFactory;
import org.jallerex.utils.io.DirectoryInputStreamFactory;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.CryptUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.IdProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.Reference;
import org.jallerex.utils.lang.RunnableArg;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.paragraph.Paragraph;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileDefaultValues;
import org.jallerex.utils.profile.ProfileTemplate;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class BookManager extends MyLocalizable implements DocumentExternalsManager, IContentManager {

	/**
	 * Reads section files and embedded files and opens modification factories for writes; null in
	 * article mode and after close().
	 */
	private IInputStreamFactory factory;
	private RichView view;
	private BookEditorTree tree;
	/**
	 * Zip file or directory of the book; also keys the "lastId-" entry kept in OptionsCache.
	 */
	private File bookPath;
	private BookEditorDocGroupModel model;
	private DocumentExternals externals;
	private DocumentClass docClass;
	private Locale language;
	private TreeSelectionListener treeSelectionListener;
	/**
	 * Nesting counter; while it is above zero the tree listener ignores selection changes, so
	 * programmatic selection does not re-enter selectNode.
	 */
	private int disableSelectionEvent;
	/**
	 * Set by dispose(); saveCurrent() returns at once afterwards.
	 */
	private boolean disposed;

	/**
	 * Id passed to the most recent loadDocument call (or the article id); saveCurrent() does
	 * nothing while it is null.
	 */
	private String loadedDocument;

	/**
	 * Passes a null factory so the private constructor builds one from the path.
	 */
	public BookManager(RichView view, BookEditorTree tree, File bookPath, Locale uiLocale) throws IOException {
		this(view, tree, bookPath, null, uiLocale);
	}

	/**
	 * Article mode: the file at path is deleted first, the document is shown read-only in a new
	 * RichView with no tree, and no factory is set, so a later saveDocumentAndExternals takes the
	 * branch that writes a fresh archive at path.
	 */
	private BookManager(Document doc, File path, Locale uiLocale) throws IOException {
		super(uiLocale);
		path.delete();
		this.view = new RichView();
		this.view.setEditable(false);
		this.view.setDocument(doc);
		this.externals = doc.getExternals();
		this.docClass = DocumentClass.article;
		this.loadedDocument = doc.getID();
		// A document without externals gets new ones so updateExternals and saving have an object
		// to fill.
		if (externals == null) {
			externals = new DocumentExternals();
			doc.setExternals(externals);
		}
		this.bookPath = path;
	}

	private BookManager(RichView view, BookEditorTree tree, File bookPath, IInputStreamFactory factory,
			Locale uiLocale) throws IOException {
		super(uiLocale);
		this.view = view;
		this.tree = tree;
		this.bookPath = bookPath;
		this.externals = new DocumentExternals();
		this.externals.setManager(this);
		// No factory given, so one is chosen from the file name.
		if (factory == null) {
			factory = createFileFactory(bookPath);
		}
		setFactory(factory);
		// The listener routes user selection to selectNode unless setTreeSelectionPath is running.
		if (tree != null) {
			tree.getSelectionModel().addTreeSelectionListener(
					treeSelectionListener = new TreeSelectionListener() {
						public void valueChanged(TreeSelectionEvent e) {
							indexSelectionChanged(e);
						}

						protected void indexSelectionChanged(TreeSelectionEvent e) {
							if (disableSelectionEvent == 0) {
								selectNode(BookManager.this.tree.getSelectedNode());
							}
						}
					}
					);
		}

		if (view != null) {
			// Only links whose target is an ElementProxy are handled; they open the file holding
			// that element.
			view.addHyperlinkNavigatedListener(new HyperlinkNavigatedAdapter() {
				public void hyperlinkNavigated(RichView view, Object object) {
					if (object instanceof ElementProxy) {
						selectElement((ElementProxy)object);
					}
				}
			});
		}

		// Reselects the node that saveCurrent remembered for this book path.
		String lastId = OptionsCache.get(getClass(), "lastId-" + bookPath);
		if (lastId != null && tree != null) {
			tree.selectNode(lastId);
		}

		// Falls back to the root so a selection, and therefore a document, exists.
		if (tree != null && tree.getSelectionPath() == null) {
			tree.selectNode(tree.getModel().getRoot());
		}
	}

	/**
	 * A name ending in ".zip" is read as an archive, e.g. "book.zip"; any other name, e.g. "book",
	 * is read as a directory.
	 */
	private IInputStreamFactory createFileFactory(File bookPath) throws IOException {
		return bookPath.getName().endsWith(".zip") ? new ZipInputStreamFactory(bookPath)
		: new DirectoryInputStreamFactory(bookPath);
	}

	/**
	 * A null node clears the view. Any failure while loading is printed and replaced by a
	 * read-only error document, so the view always has something to show after a non-null node.
	 */
	private void setDocument( SectionProxy node ) {
		if ( node == null ) {
			view.setDocument(null);
			return;
		}

		InputStream stream=null;
		try {
			Document doc = loadDocument( node.getID() );
			docClass = doc.getDocumentClass();
			this.language = doc.getLocale();
			// Editability comes from the flag set through setEditable.
			view.setEditable(editable);
			view.setDocument( doc );
		} catch( Throwable ex ) {
			ex.printStackTrace();
			view.setEditable(false);
			view.setDocument(Document.createErrorDocument(ex));
		} finally {
			if ( stream != null ) {
				try {
					factory.closeStream(stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Applied on each later setDocument; the setter returns this for chaining.
	 */
	private boolean editable = true;
	public BookManager setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	/**
	 * Externals are reloaded from the factory first so the document loaded afterwards resolves
	 * against them; a selected node without its own file is replaced by getParentHavingFile.
	 */
	public void reloadNode() throws IOException {
		externals.reload(factory);
		SectionProxy node = tree.getSelectedNode();
		if(node != null && !node.hasFile())
		{
			node = node.getParentHavingFile();
		}
		setDocument(node);
	}

	/**
	 * The file is reloaded only when its id differs from the root section id of the shown
	 * document, so moving between subsections of one file just scrolls. A null node, or one with
	 * no file-backed ancestor, clears the view through setActiveDocument(null).
	 */
	private void selectNode(SectionProxy node) {

		if ( node != null ) {
			SectionProxy fileNode = node.getParentHavingFile();
			if ( fileNode != null ) {
				if ( view.getDocument() == null
						|| !fileNode.getID().equals(view.getDocument().getRootSection().getID()))
					setActiveDocument(fileNode.getID());
				locateInnerSection(node);
				return;
			}
		}
		setActiveDocument(null);
	}

	/**
	 * Same flow as selectNode, but the file node is found in the toc by the element's outer id.
	 */
	private void selectElement(ElementProxy element) {

		if ( element != null ) {
			SectionProxy fileNode = externals.getToc().locateNode(element.getOuterId());
			if ( fileNode != null ) {
				if ( view.getDocument() == null
						|| !fileNode.getID().equals(view.getDocument().getRootSection().getID()))
					setActiveDocument(fileNode.getID());
				locateInnerSection(element);
				return;
			}
		}
		setActiveDocument(null);

	}

	/**
	 * Linear search through every descendant of the shown root for a matching id; the first match
	 * is scrolled into view, and with no match the scroll position stays.
	 */
	private void locateInnerSection(IdProvider node) {
		for(IContentElement element : view.getDocument().getRootSection().getChildrenClosure(true))
		{
			if(element.hasID() && element.getID().equals(node.getID()))
			{
				view.ensureVisible(element, false);
				return;
			}
		}
	}

	/**
	 * Records the id before loading, so loadedDocument also changes when background documents are
	 * loaded by renumbering or visiting. The file is "<id>.xml" in the current factory, built
	 * against the shared externals.
	 */
	public Document loadDocument(String id) throws IOException {
		loadedDocument = id;
		DocumentBuildContext context = new DocumentBuildContext(id+".xml", factory);
		context.setVerticalPadding(true);
		context.setExternals(externals);
		Document doc = Document.load(context);
		return doc;
	}

	/**
	 * Replaces the externals with ones loaded from the new factory, takes the document class from
	 * the toc when there is one, and rebuilds the tree model from that toc.
	 */
	private void setFactory(IInputStreamFactory factory) throws IOException {
		this.factory = factory;
		this.externals = new DocumentExternals();
		externals.setManager(this);
		externals.maybeLoad(factory);
		if ( externals.getToc() != null ) {
			docClass = externals.getToc().getDocClazz();
		}
		if(tree != null)
		{
			tree.setModel(model=new BookEditorDocGroupModel(externals.getToc(), tree));
		}
	}

	public static void visitBook(File file, DocumentVisitor visitor, Locale locale) throws IOException {
		visitBook(file, null, visitor, locale);
	}
	/**
	 * Non-zip files are visited as a single note through NoteManager. A zip book is opened without
	 * view or tree, so every document is loaded from disk; with null ids every toc id is visited,
	 * and the factory is closed in finally.
	 */
	public static void visitBook(File file, Iterable<String> documentIds, DocumentVisitor visitor, Locale locale) throws IOException {
		if(!IOUtils.isZipFile(file))
		{
			NoteManager.visitNote(file, visitor);
			return;
		}
		BookManager manager = new BookManager(null, null, file, locale);
		try
		{
			manager.visitDocuments(documentIds != null ? documentIds : manager.getToc().getChildrenIDs(true), visitor);
		}
		finally
		{
			manager.close();
		}
	}

	/**
	 * Copies the whole book to the chosen file, switches to it, then saves the shown document into
	 * the copy.
	 */
	public void saveAs() throws IOException {
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(bookPath);
		if(chooser.showSaveDialog(view) == JFileChooser.APPROVE_OPTION)
		{
			setNewPath(chooser.getSelectedFile());
			saveCurrent();
		}
	}

	/**
	 * The copy is taken from the old path before the path and factory are swapped; the old file
	 * stays on disk.
	 */
	private void setNewPath(File newPath) throws IOException {
		IOUtils.copyFile(bookPath, newPath);
		this.bookPath = newPath;
		factory.close();
		factory = createFileFactory(bookPath);
	}

	/**
	 * Saves the shown document with the externals, then stores the selected node id so the
	 * constructor can reselect it next time. Errors are reported in a dialog rather than thrown.
	 */
	public void saveCurrent() {
		if(disposed) return;
		try
		{
			Document doc = view.getDocument();
			if ( doc == null ) return;
			if ( loadedDocument == null) return;

			saveDocumentAndExternals(doc);

			if(tree != null)
			{
				String lastId = null;
				SectionProxy node = tree.getSelectedNode();
				if(node != null)
				{
					lastId = node.getID();
				}
				if(lastId != null)
				{
					OptionsCache.put(getClass(), "lastId-"+bookPath, lastId );
				}
			}
		}
		catch (Throwable e)	{
			ProgressDialog.reportException(view, e);
		}
	}

	public void renumberGlobalToc() throws IOException {
		renumberGlobalToc(false);
	}
	/**
	 * Two passes. The first walks the toc in order, feeding each section that has a style and a
	 * decorated number into one StructuredCounter, so numbering continues across files. The second
	 * reloads and renumbers each section whose own or any ancestor's local number differs from the
	 * computed one, or every section when force is set.
	 */
	public void renumberGlobalToc(boolean force) throws IOException {
		StructuredCounter counter = new StructuredCounter();
		Styles styles = getDocStyles();
		Hashtable<SectionProxy, String> newNumbers = new Hashtable<SectionProxy, String>();
		for(SectionProxy section : externals.getToc().getChildrenClosure(true))
		{
			Style style = styles.get(section.getStyleName());
			if(style != null && section.getDecoratedNumber() != null)
			{
				newNumbers.put(section, ContentElement.getLocalNumber(counter, style));
			}
		}
		boolean changed = false;
		for(SectionProxy section : externals.getToc().getChildrenClosure(true))
		{
			if(!force && !numberingChanged(section, newNumbers)) continue;
			changed = true;
			updateAfterNumberChange(section, newNumbers.get(section));
		}

		// One tree refresh after all changes, only if something was renumbered.
		if(changed && model != null) model.fireAllNodesChanged();
	}

	public DocumentExternals getExternals() {
		return externals;
	}

	/**
	 * Climbs the parent chain, so a section under a renumbered parent is updated too even when its
	 * own number is unchanged.
	 */
	private boolean numberingChanged(SectionProxy section,
			Hashtable<SectionProxy, String> newNumbers) {
		if(!DefaultComparator.equal(section.getLocalNumber(), newNumbers.get(section))) return true;
		if(section.getParent() == null) return false;
		return numberingChanged(section.getParent(), newNumbers);
	}

	/**
	 * The shown document is reused when it is this section's file, so the in-memory version is
	 * renumbered instead of a copy loaded from the file. The new number is set on the root,
	 * numbers are recomputed, copied back to the toc proxy and its subtree, and the element index
	 * is refreshed.
	 */
	private void updateAfterNumberChange(SectionProxy section, String newNumber) throws IOException {
		Document currentDoc = view.getDocument();
		Document doc = currentDoc != null && currentDoc.getRootSection().getID().equals(section.getID()) ? currentDoc : loadDocument(section.getID());
		doc.setExternals(externals);
		doc.getRootSection().setLocalNumber(newNumber);
		doc.updateNumbers(true);
		section.updateNumbers(doc.getRootSection());
		renumberFile(doc, externals, this, false);
		externals.getElementProxyIndex().update(doc);
	}

	/**
	 * Finds the toc node for the document's root and walks both trees in parallel.
	 */
	public static void renumberFile(Document doc, DocumentExternals externals,
			BookManager manager, boolean updateTitle) {
		SectionProxy node = externals.getToc().locateNode(doc.getRootSection().getID());
		renumberNode(manager, node, doc.getRootSection(), updateTitle);
	}

	/**
	 * Copies the decorated number (and the title when asked) from each subsection to its toc node.
	 * The walk over children stops at the first id mismatch or when subsections run out; e.g. toc
	 * children A, B, C against subsections A, B update A and B only.
	 */
	private static void renumberNode(BookManager manager, SectionProxy node, Section section, boolean updateTitle) {
		node.setDecoratedNumber(ContentElement.getDecoratedNumber(section));
		if(updateTitle) node.setTitle(section.getTitle());
		if(manager != null && manager.model != null) manager.model.fireNodeChanged(node);
		Section child = section.getFirstSubsection();
		for(SectionProxy childNode : node)
		{
			if(child == null || !childNode.getID().equals(child.getID())) break;
			renumberNode(manager, childNode, child, updateTitle);
			child = child.getNextSiblingSection();
		}
	}

	/**
	 * The counter around the call keeps the selection listener from reacting to this change.
	 */
	private void setTreeSelectionPath(TreePath path) {
		disableSelectionEvent++;
		if(tree != null) tree.setSelectionPath(path);
		disableSelectionEvent--;
	}

	/**
	 * With no factory (article mode or after close) the document and externals go straight into a
	 * new output factory at bookPath, and a file factory is then opened and closed on the result.
	 * Otherwise they are written through a modification, and finishing it in finally stores a
	 * dated backup zip under the temp "jallerex/richDoc/backup" folder named by book and toc id,
	 * after old backups there are pruned.
	 */
	public void saveDocumentAndExternals(Document doc) throws IOException {
		if(factory == null)
		{
			IOutputStreamFactory factory = null;
			try
			{
				factory = AbstractOutputStreamFactory.createFactory(bookPath);
				saveDocumentAndExternals(factory, doc);
			}
			finally
			{
				if(factory != null)
				{
					factory.close();
				}
			}
			createFileFactory(bookPath).close();
		}
		else
		{
			try
			{
				IOutputStreamFactory outFactory = factory.createModificationFactory();
				saveDocumentAndExternals(outFactory, doc);
			}
			finally
			{
				File backupDir = new File(IOUtils.getTempDir() + "/jallerex/richDoc/backup/"
						+ PathUtils.removeExtension(bookPath.getName())
						+ "-" + doc.getExternals().getToc().getID());
				IOUtils.deleteOldFilesOrDirs(backupDir, 30, 0.1);
				File backup = new File(backupDir + "/" + StringUtils.createTokenByDate() + ".zip");
				ZipInputStreamFactory.finishModification(factory, backup);
			}
		}
	}

	public IOutputStreamFactory createModificationFactory() throws IOException {
		return factory.createModificationFactory();
	}

	public void finishModification() throws IOException {
		factory.finishModification();
	}

	/**
	 * The externals are updated first, which gives each numbered element its id, then the document
	 * and the externals are written, so the saved indexes match the saved content.
	 */
	public void saveDocumentAndExternals(IOutputStreamFactory outFactory, Document doc) throws IOException {
		updateExternals(doc, externals, this);
		saveDocument(outFactory, doc);
		externals.save(outFactory);
	}

	/**
	 * Writes "<rootId>.xml" as a fragment, then deletes from the book each embedded file the
	 * document listed before saving but the save no longer wrote; e.g. old [a.png, b.png] and
	 * written {a.png} deletes b.png.
	 */
	private void saveDocument(IOutputStreamFactory outFactory, Document doc) throws IOException {
		WriteXmlContext context = new WriteXmlContext(outFactory, doc.getRootSection().getID() + ".xml");
		try
		{
			context.setFragment(true);
			ArrayList<String> oldEmbeddedFiles = new ArrayList<String>(doc.getEmbeddedFiles());
			doc.save(context, false);
			HashSet<String> newEmbeddedFiles = new HashSet<String>(context.getEmbeddedFiles());
			for (String f : oldEmbeddedFiles)
				if(!newEmbeddedFiles.contains(f)) factory.deleteFile(f);
		}
		finally
		{
			context.close(false);
		}
	}

	/**
	 * Pending edits in the index editor dialog are committed first; user index targets and the
	 * element proxy index, created when missing, are then updated from the document.
	 */
	public static void updateExternals(Document doc, DocumentExternals externals, BookManager manager) {
		IndexEditorDlg.save();
		if(externals.getUserIndex() != null) externals.getUserIndex().updateUserIndexTargets(doc, true);
		if ( externals.getElementProxyIndex() == null) {
			externals.setElementProxyIndex(new ElementProxyIndex());
		}
		externals.getElementProxyIndex().update(doc);
	}

	/**
	 * The creator writes the whole book and is closed before a manager opens the file; the new
	 * manager then numbers the toc and expands every tree path.
	 */
	public static BookManager createNew(RichView view, BookEditorTree tree,
			NewBookSpec bookSpec, Locale uiLocale) throws IOException {
		NewBookCreator creator = null;
		try
		{
			creator = new NewBookCreator(bookSpec);
			creator.createWholeDocument();
		}
		finally
		{
			if(creator != null) creator.close();
		}

		BookManager mgr = new BookManager(view, tree, bookSpec.getFile(), uiLocale);
		mgr.renumberGlobalToc();

		TreeUtils.expandAllPaths(mgr.tree);

		return mgr;
	}

	public DocumentClass getDocClass() {
		return docClass;
	}

	public SectionProxy createNewSection(SectionProxy parentSection, String title, String clazz, boolean select, boolean hasFile) throws IOException {
		return createNewSection(parentSection, title, clazz, StringUtils.createUniqueToken(), select, hasFile);
	}
	/**
	 * Outside an article collection the new node gets "*" as a placeholder number until
	 * renumbering. The node is added to the tree model first; for a file-backed section its
	 * document is written in a modification, the toc is renumbered, and the node is fetched again
	 * from the toc by id. Selecting it needs a tree and starts editing its title.
	 */
	public SectionProxy createNewSection(SectionProxy parentSection, String title, String clazz, String id, boolean select, boolean hasFile) throws IOException {
		SectionProxy newSection = new SectionProxy( id, title, hasFile );
		if(parentSection.getRoot().getDocClazz() != DocumentClass.articleCollection)
			newSection.setDecoratedNumber("*");
		newSection.setClazz(clazz);
		TreeModelBase.addNode(model, parentSection, newSection);
		if(hasFile)
		{
			IOutputStreamFactory outFactory  = null;
			try
			{
				outFactory = factory.createModificationFactory();

				new NewBookCreator(outFactory, docClass, language, externals).createDocumentSection(newSection);
			}
			finally
			{
				if(outFactory != null)
				{
					factory.finishModification();
				}
			}
			renumberGlobalToc();
			newSection = externals.getToc().locateNode(newSection.getID());
		}
		if(select)
		{
			tree.getSelectionModel().setSelectionPath(newSection.getPath());
			TreeUtils.edit(tree, newSection);
		}
		return newSection;
	}

	/**
	 * After the set is expanded, the nearest ancestor of one member (HashSet order) that is not
	 * itself deleted is selected; that selection runs selectNode, which saves the shown document
	 * and moves the view off the sections before their files are removed.
	 */
	public void deleteSelectedSections() throws IOException {
		TreePath[] paths = tree.getSelectionPaths();
		if(paths == null || paths.length == 0) return;
		HashSet<SectionProxy> sectionsToDelete = new HashSet<SectionProxy>();
		sectionsToDelete.addAll(CollectionUtils.transform(paths, new CollectionUtils.Transformer<TreePath, SectionProxy>()
		{
			public SectionProxy transform(TreePath value)
			{
				return (SectionProxy) value.getLastPathComponent();
			}
		}));
		boolean fileStructureChanged = fixSectionsToDelete(sectionsToDelete);
		SectionProxy nodeToSelect = sectionsToDelete.iterator().next();
		while(sectionsToDelete.contains(nodeToSelect)) nodeToSelect = nodeToSelect.getParent();
		tree.getSelectionModel().setSelectionPath(nodeToSelect.getPath());

		deleteSections(sectionsToDelete, fileStructureChanged);
	}

	/**
	 * A modification is opened only when a file-backed section is among those deleted; the toc is
	 * renumbered afterwards.
	 */
	public void deleteSections(Collection<SectionProxy> sectionsToDelete, boolean fileStructureChanged) throws IOException {
		IOutputStreamFactory outFactory = null;
		try
		{
			if(fileStructureChanged) outFactory = factory.createModificationFactory();
			for(SectionProxy section : sectionsToDelete)
			{
				deleteSection(outFactory, section, sectionsToDelete);
			}
		}
		finally
		{
			if(outFactory != null)
			{
				factory.finishModification();
			}
		}
		renumberGlobalToc();
	}

	/**
	 * The node is looked up again by id in the current toc. It is removed from the model only when
	 * no ancestor is being deleted, since removing an ancestor already takes its subtree.
	 */
	private void deleteSection(IOutputStreamFactory outFactory,
			SectionProxy section,
			Collection<SectionProxy> sectionsToDelete) throws IOException {
		section = externals.getToc().locateNode(section.getID());
		if(!ancestorBeingDeleted(sectionsToDelete, section))
		{
			TreeModelBase.removeNode(model, section);
		}
		if(section.hasFile())
		{
			factory.deleteFile(section.getID() + ".xml");
			for (String f : loadEmbeddedFilesList(section.getID()))
			{
				factory.deleteFile(f);
			}
		}
		else
			System.out.println("deleting non-file sections not implemented");

	}

	/**
	 * Iterates over an array snapshot because the set changes inside the loop. A file-backed
	 * section pulls in all its descendants and marks the file structure as changed; a section
	 * without a file is dropped when an ancestor is already in the set.
	 */
	private boolean fixSectionsToDelete(HashSet<SectionProxy> sectionsToDelete) {
		boolean fileStructureChanged = false;
		for(SectionProxy section : sectionsToDelete.toArray(new SectionProxy[sectionsToDelete.size()]))
		{
			if(section.hasFile())
			{
				fileStructureChanged = true;
				for(SectionProxy child: section.getChildrenClosure(true))
				{
					sectionsToDelete.add(child);
				}
			}
			else
			{
				if(ancestorBeingDeleted(sectionsToDelete, section))
				{
					sectionsToDelete.remove(section);
				}
			}
		}
		return fileStructureChanged;
	}

	/**
	 * Checks only strict ancestors, never the section itself.
	 */
	private boolean ancestorBeingDeleted(
			Collection<SectionProxy> sectionsToDelete, SectionProxy section) {
		if(section.getParent() == null) return false;
		if(sectionsToDelete.contains(section.getParent())) return true;
		return ancestorBeingDeleted(sectionsToDelete, section.getParent());
	}

	public void visitDocument(String documentId, DocumentVisitor visitor, boolean useInMemoryData) throws IOException {
		visitDocuments(Collections.singleton(documentId), visitor, useInMemoryData);
	}

	public void visitAllDocuments(DocumentVisitor visitor) throws IOException {
		visitDocuments( externals.getToc().getChildrenIDs(true), visitor );
	}
	/**
	 * A book without a toc is visited as a single note.
	 */
	public void visitAllDocuments(DocumentVisitor visitor, boolean useInMemoryData) throws IOException {
		if(externals.getToc() == null)
		{
			NoteManager.visitNote(bookPath, visitor);
		}
		else
		{
			visitDocuments( externals.getToc().getChildrenIDs(true), visitor, useInMemoryData );
		}
	}

	public void visitAllDocuments(DocumentVisitor visitor, RunnableArg<IOutputStreamFactory> postProcess) throws IOException {
		visitDocuments( externals.getToc().getChildrenIDs(true), visitor, postProcess, true );
	}

	public void visitDocuments(Iterable<String> documentIds, DocumentVisitor visitor) throws IOException {
		visitDocuments(documentIds, visitor, true);
	}

	public void visitDocuments(Iterable<String> documentIds, DocumentVisitor visitor, boolean useInmemoryData) throws IOException {
		visitDocuments(documentIds, visitor, null, useInmemoryData);
	}

	/**
	 * The toolbar is disabled for the whole visit. In memory mode the work is synchronized on the
	 * view; with no view a new Object is used. If any document was written, the externals are
	 * saved, postProcess runs with the same output factory and the modification is finished, all
	 * in finally, so postProcess runs only when something was written.
	 */
	public void visitDocuments(Iterable<String> documentIds, DocumentVisitor visitor, RunnableArg<IOutputStreamFactory> postProcess, boolean useInMemoryData) throws IOException {
		IOutputStreamFactory outFactory = null;
		RichDocEditorToolbar.disableToolbar();
		try
		{
			if(useInMemoryData) synchronized((view != null ? view : new Object()))
			{
				outFactory = visitDocumentsImpl(documentIds, visitor, useInMemoryData, outFactory);
			}
			else
			{
				outFactory = visitDocumentsImpl(documentIds, visitor, useInMemoryData, outFactory);
			}
		}
		finally
		{
			RichDocEditorToolbar.enableToolbar();
			if(outFactory != null)
			{
				externals.save(outFactory);
				if(postProcess != null) postProcess.run(outFactory);
				factory.finishModification();
			}
		}
	}
	/**
	 * Ids are copied into a list first, so an iterable such as a map key set is read once. The
	 * shown document is passed as it is and never saved here, whatever the visitor returns; other
	 * documents are loaded, and a true result updates the externals and writes the document,
	 * opening the modification on the first such write.
	 */
	private IOutputStreamFactory visitDocumentsImpl(
			Iterable<String> documentIds, DocumentVisitor visitor,
			boolean useInMemoryData, IOutputStreamFactory outFactory)
	throws IOException {
		documentIds = CollectionUtils.createList(documentIds);
		for(String docId : documentIds)
		{
			if(useInMemoryData && view != null && docId.equals(view.getDocument().getRootSection().getID()))
			{
				visitor.visitDocument(view.getDocument());
				continue;
			}
			Document doc = loadDocument(docId);
			if(visitor.visitDocument(doc))
			{
				if(outFactory == null)
				{
					outFactory = factory.createModificationFactory();
				}
				updateExternals(doc, externals, this);
				saveDocument(outFactory, doc);
			}
		}
		return outFactory;
	}

	/**
	 * Saves before setting disposed because saveCurrent returns early once it is set; then closes
	 * the factory and detaches the tree listener.
	 */
	public void dispose() {
		saveCurrent();
		disposed = true;
		if(factory != null)
		{
			try
			{
				factory.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if(treeSelectionListener != null)
		{
			tree.getSelectionModel().removeTreeSelectionListener(treeSelectionListener);
		}
	}

	public RichView getView() {
		return view;
	}

	/**
	 * The node is looked up before saving; after the new document is loaded the tree selection is
	 * moved without triggering selectNode again.
	 */
	public void setActiveDocument(String docId) {
		SectionProxy node = docId != null ? externals.getToc().locateNode(docId) : null;
		saveCurrent();
		setDocument(node);
		if(node != null)
		{
			setTreeSelectionPath(node.getPath());
		}

	}

	/**
	 * Saves first so the printer reads current content; on failure the error is shown and null is
	 * returned.
	 */
	public Thread printToFile(RichView.StyleCategory media) {
		Frame frame = MySwingUtils.getFrameAncestor(view);
		try
		{
			saveCurrent();
			return new BookPrinter(this, new ConsoleProfileLogger(), getLocale()).printToFile(media);
		}
		catch (Throwable e)
		{
			ProgressDialog.reportException(frame, e);
			return null;
		}
	}

	public Document getDocument() {
		return view.getDocument();
	}

	/**
	 * Without a path, the base path of the factory, taken as a zip factory, is returned.
	 */
	public File getFile() {
		if(bookPath != null) return bookPath;
		return ((ZipInputStreamFactory)factory).getBasePath();
	}

	public long getLastModified(String sectionId) {
		return factory.getLastModified(sectionId + ".xml");
	}

	public SectionProxy getToc() {
		return externals.getToc();
	}

	public void importDocument(Document doc) throws IOException {
		importDocument(tree.getSelectedNode(), doc);
	}
	/**
	 * Runs in two phases. importSection creates the needed toc sections and files and collects
	 * cloned elements per target document id in insertion order; the visit then appends them to
	 * each target, numbers its root from the shared counter and returns true so each loaded target
	 * is saved.
	 */
	public void importDocument(SectionProxy importTo, Document importWhat) throws IOException {
		final LinkedHashMap<String, ArrayList<IContentElement>> pendingElements = new LinkedHashMap<String, ArrayList<IContentElement>>();
		final Styles styles = getDocStyles();

		final StructuredCounter counter = initCounter(importTo, styles);

		importSection(importTo, importWhat.getRootSection(), pendingElements, counter);
		visitDocuments(
				pendingElements.keySet(),
				new DocumentVisitor()
				{
					public boolean visitDocument(Document document) {
						SectionProxy proxy = externals.getToc().locateNode(document.getID());
						ArrayList<IContentElement> elements = pendingElements.get(document.getID());
						for(IContentElement element : elements) document.getRootSection().addChild(element);
						Style style = styles.get(proxy.getStyleName());
						document.getRootSection().setLocalNumber(ContentElement.getLocalNumber(counter, style));
						document.updateNumbers(true);
						return true;
					}
				}
		);
	}

	/**
	 * Advances the counter over each styled section in toc order until the first section whose
	 * previous sibling is importTo; if none matches, the whole toc is counted.
	 */
	private StructuredCounter initCounter(SectionProxy importTo, Styles styles) {
		StructuredCounter counter = new StructuredCounter();
		for(SectionProxy section : externals.getToc().getChildrenClosure(true))
		{
			if(importTo.equals(section.getPreviousSibling()))
			{
				break;
			}
			Style style = styles.get(section.getStyleName());
			if(style != null)
			{
				ContentElement.getLocalNumber(counter, style);
			}
		}
		return counter;
	}

	/**
	 * The book's own document styles take precedence over the default chain, resolved for the
	 * current document class.
	 */
	private Styles getDocStyles() {
		StyleFileChain styleChain = DocumentBuildContext.createDefaultDocumentStyleFileChain();
		if(externals.getDocumentStyles() != null) styleChain.addFirst(externals.getDocumentStyles());
		return styleChain.createStyles(docClass.toString());
	}

	/**
	 * The target's style is read from the shown document's styles. A chapter-style target takes
	 * the whole section as one element; any other target gets new file-backed sections.
	 */
	public void importSection(SectionProxy importTo, Section importWhat, LinkedHashMap<String, ArrayList<IContentElement>> pendingElements, StructuredCounter counter)
	throws IOException
	{
		Document doc = view.getDocument();
		Style style = doc.getStyles().get(importTo.getStyleName());
		if(style != null && style.getValue("name").equals("{chapter}"))
		{
			importToChapter(importTo, importWhat, pendingElements, counter);
		}
		else
		{
			importToFiles(importTo, importWhat, pendingElements, counter);
		}
	}

	/**
	 * Elements before the first subsection are preamble and are cloned into the new section's
	 * pending list, except the title paragraph; because of &= the flag stays false from the first
	 * subsection on, and later elements are imported as sections. E.g. [title, p1, S1, S2] queues
	 * p1 and makes S1 and S2 sections under the new one.
	 */
	private void importToFiles(SectionProxy importTo, Section importWhat,
			LinkedHashMap<String, ArrayList<IContentElement>> pendingElements, StructuredCounter counter
	)
	throws IOException
	{
		SectionProxy newSection = createNewSection(importTo, importWhat.getTitle(), null, false, true);
		boolean preamble=true;
		for(IContentElement element : importWhat)
		{
			preamble &= !(element instanceof Section);
			if(preamble)
			{
				// The new section already has the title.
				if(element != importWhat.getTitleParagraph())
					CollectionUtils.addToArrayListMap(pendingElements, newSection.getID(), element.clone( new CloneContext(element) ));
			}
			else
			{
				importSection(newSection, (Section)element, pendingElements, counter);
			}
		}
	}

	/**
	 * The whole imported section, cloned, becomes one pending element of the chapter's document.
	 */
	private void importToChapter(SectionProxy importTo, Section importWhat,
			LinkedHashMap<String, ArrayList<IContentElement>> pendingElements,
			StructuredCounter counter) {
		CollectionUtils.addToArrayListMap(pendingElements, importTo.getID(), importWhat.clone( new CloneContext(importWhat) ));
	}

	/**
	 * The visitor returns false, so no document is saved by the visit. Bitmaps in the open
	 * document get their new data directly. Others are queued as "<id>.png" writes, which run in
	 * the postProcess callback or, if that did not run, in a modification opened after the visit.
	 */
	public void updateEmbeddedFiles(final ProgressDialog dialog) throws IOException {
		final ArrayList<Runnable>pendingWrites = new ArrayList<Runnable>();
		final Reference<IOutputStreamFactory> outFactory = new Reference<IOutputStreamFactory>();
		// Runs in memory mode with the postProcess callback defined below.
		visitAllDocuments(
				new DocumentVisitor()
				{
					public boolean visitDocument(Document document) {
						dialog.setSubTitle(document.getTitleMarkup());
						for(IContentElement element : document.getRootSection().getChildrenClosure(false))
						{
							if(element instanceof InlineBitmap)
							{
								try {
									// Only bitmaps in the shown document count as live and are
									// changed in memory.
									processBitmap((InlineBitmap)element, document == view.getDocument());
								}
								catch (IOException e) {
									throw Exceptions.wrap(e);
								}
							}
						}
						return false;
					}

					private void processBitmap(final InlineBitmap bitmap, boolean live) throws IOException {
						ImageSourceInfo info = bitmap.getSourceInfo();
						if(info != null)
						{
							final byte[]data = info.createImageData();
							if(data != null)
							{
								if(live)
								{
									bitmap.setData(data);
								}
								else
								{
									pendingWrites.add(
											new Runnable(){
												public void run()
												{
													try
													{
														// outFactory is read only when the write runs, after
														// it has been set.
														IOUtils.copyStream(outFactory.get(), bitmap.getID() + ".png", new ByteArrayInputStream(data));
													}
													catch (IOException e)
													{
														throw Exceptions.wrap(e);
													}
												}
											}
									);
								}
							}
						}
					}
				},
				new RunnableArg<IOutputStreamFactory>()
				{
					@Override
					public void run(IOutputStreamFactory factory) {
						outFactory.set(factory);
						for(Runnable r : pendingWrites) r.run();
					}
				}
		);
		// Because the visitor always returns false, visitDocumentsImpl opens no modification and
		// postProcess is skipped, so the queued writes run here in a modification of their own.
		if(outFactory.get() == null && !pendingWrites.isEmpty())
		{
			IOutputStreamFactory out = factory.createModificationFactory();
			try
			{
				outFactory.set(out);
				for(Runnable r : pendingWrites) r.run();
			}
			finally
			{
				factory.finishModification();
			}
		}
	}

	/**
	 * The document's local view styles override the default chain for the category and document
	 * class; a document at a nonzero level gets a decorator using its off-memory prefix. A null
	 * document resolves without class.
	 */
	public IStyles getStyles(Document document, RichView.StyleCategory category) {
		StyleFileChain chainBase = RichView.getDefaultStyleChain();
		StyleFile localStyles = document != null ? document.getLocalViewStyleFile() : null;
		if(localStyles != null) chainBase.addFirst(localStyles);
		IStyles catStyles = chainBase.createStyles(category.getName(), document != null ? document.getDocumentClass().toString() : null);
		if(document != null && document.getLevel() != 0) catStyles = new StylesDecorator((Styles) catStyles, document.getOffMemoryPrefix());
		return catStyles;
	}

	/**
	 * The book is saved and copied to a temp file named by the MD5 of its absolute path; the
	 * profile is asked with inputPath forced to the book, then inputPath is pointed at the copy so
	 * export reads a snapshot. The exporter is built by reflection from (Profile, Locale,
	 * IProfileLogger), its run() is invoked on a new thread, and the copy is deleted when that
	 * thread ends.
	 */
	public void exportTo(final Class<? extends ExporterBase> clazz) throws IOException {
		Profile last = ProfileTemplate.getTemplate( clazz ).getLastProfile();
		last.setValue("inputPath", bookPath);
		printStatus(s("Saving Document"));
		saveCurrent();
		final File temp = new File(IOUtils.getTempDir(), "jallerex/richDoc/printing/" + CryptUtils.md5(bookPath.getAbsolutePath())+".zip");
		printStatus(s("Creating copy for export"));
		IOUtils.copyFile(bookPath, temp);
		ProfileDefaultValues forceValues = new ProfileDefaultValues("inputPath", bookPath);
		final Profile profile = ExporterBase.askForProfile( clazz, getLocale(), forceValues);
		if(profile == null) return;
		// Stores the expanded output path so the exporter sees a concrete value.
		profile.setValue("outputPath", profile.getExpandedValue("outputPath"));
		profile.setValue("inputPath", temp);

		if(profile != null)
			new Thread()
		{
			public void run() {
				printStatus(s("exporting"));
				try
				{
					ExporterBase exporter;
					exporter = clazz.getConstructor( Profile.class, Locale.class, IProfileLogger.class ).newInstance( profile, getLocale(), createLogger() );

					// An existing output file that cannot be opened for writing aborts the export
					// with a message.
					Object output = profile.getExpandedValue("outputPath");
					if(output instanceof File)
					{
						File file = (File) output;
						if(file.isFile())
						{
							try
							{
								// Opening an existing output file for appending checks that it is
								// writable before exporting, and leaves it as it is.
								new FileOutputStream(file, true).close();
							}
							catch (IOException e)
							{
								MySwingUtils.showError(view, MessageFormat.format("Cannot write to file.\n\n{0}",Paragraph.format(e.getMessage(), 60)));
								printStatus("Exporting failed", 5000);
								return;
							}
						}
					}

					clazz.getMethod("run").invoke(exporter);
				}
				catch (Throwable e)
				{
					ProgressDialog.reportException(view, e);
				}
				finally
				{
					printStatus("Exporting Finished", 5000);
					temp.delete();
				}
			}
		}.start();
	}

	/**
	 * Logs to the editor frame when the view sits inside one, otherwise to the console.
	 */
	protected IProfileLogger createLogger() {
		BookEditorFrame frame = MySwingUtils.getAncestorOfClass(view, BookEditorFrame.class);
		return frame != null ? frame.new Logger() : new ConsoleProfileLogger();
	}

	protected void printStatus(String message) {
		MySwingUtils.getAncestorOfClass(view, RichDocEditorFrameBase.class).setMessage(message);
	}
	protected void printStatus(String message, int delay) {
		MySwingUtils.getAncestorOfClass(view, RichDocEditorFrameBase.class).setMessage(message, delay);
	}

	/**
	 * Nulls the factory after closing, so a later saveDocumentAndExternals writes directly to
	 * bookPath.
	 */
	public void close() {
		if(factory != null)
		{
			try
			{
				factory.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			factory = null;
		}
	}

	public static BookManager createArticle(Document doc, File path, Locale uiLocale) throws IOException {
		return new BookManager(doc, path, uiLocale);
	}

	public Locale getLanguage() {
		return language;
	}

	/**
	 * The slave is built under a progress dialog from the target locale and the UI locale.
	 */
	public void createLanguageSlave( final Locale locale ) throws IOException {
		ProgressDialog.doLengthyOperationDlg( view, s( "creatingLocalizedDocument" ), new ProgressRunable<IOException>(){
			public void run( ProgressDialog dialog ) throws IOException {
				new LocalizedSlaveProcessor( BookManager.this, dialog, locale, getLocale() ).updateSlave();
			}} );
	}

	public File getBookPath() {
		return bookPath;
	}
	/**
	 * The shown document answers from memory when its id matches. Otherwise "<id>.xml" is parsed
	 * and the name attribute of each "file" under "document/embeddedFiles" is collected; an
	 * InterruptException at the end of that element or at the first "section" stops parsing early
	 * and is swallowed, while other errors are printed and the names read so far are returned.
	 */
	public String []loadEmbeddedFilesList( String sectionId ) throws IOException {
		if ( view.getDocument() != null && sectionId.equals( view.getDocument().getID() ) )
			return view.getDocument().getEmbeddedFiles().toArray( new String [view.getDocument().getEmbeddedFiles().size()] );
		InputStream stream = null;
		final ArrayList<String> list=new ArrayList<String>();
		try {
			stream = factory.getInputStream( sectionId + ".xml" );
			// parsing is aborted by InterruptException once the embedded files list has been read
			RecursiveDescentSaxHandler.parse( stream, new ElementHandlerAdapter(){

				@Override
				public IElementHandler startChildElement( String tagName, Attributes attributes ) {
					if ("document".equals( tagName )) {
						return new ElementHandlerAdapter(){

							@Override
							public IElementHandler startChildElement( String tagName, Attributes attributes ) {
								if ("embeddedFiles".equals( tagName ))
									return new ElementHandlerAdapter(){

										@Override
										public IElementHandler startChildElement( String tagName, Attributes attributes ) {
											if ("file".equals( tagName )) {
												list.add( attributes.getValue( "name" ) );
											}
											return NOP;
										}

										@Override
										public void endElement( String tagName ) {
											throw new InterruptException();
										}};
								else if ("section".equals(tagName)) throw new InterruptException();
								else return NOP;
							}};
					}
					else return NOP;
				}});
		}
		catch( Throwable e ) {
			e = Exceptions.unwrap( e );
			if ( !( e instanceof InterruptException ) )
				e.printStackTrace();
		} finally {
			if ( stream != null )
				stream.close();
		}
		return list.toArray( new String[list.size()] );
	}
	/**
	 * Only documents still in the old language are switched, and each loaded document is rewritten
	 * because the visitor returns true. The shown document is changed in memory only, so
	 * saveCurrent writes it before the node is reloaded.
	 */
	public void changeLanguage( final Locale language ) throws IOException {
		final Locale oldLanguage = this.language;
		this.language = language;
		visitAllDocuments( new DocumentVisitor(){

			@Override
			public boolean visitDocument( Document document ) {
				if(oldLanguage.equals(document.getLocale()))
					document.setLocale(language);
				return true;
			}});
		externals.getToc().changeLanguage(oldLanguage, language);
		saveCurrent();
		reloadNode();
	}
	/**
	 * Collects each distinct word with an uppercase letter after its first character, e.g. "PhD"
	 * but not "Hello"; the visitor returns false so nothing is saved. Results are added to the
	 * caller's list, which is sorted case-insensitively and may repeat entries it already held.
	 */
	public ArrayList<String> scanAbbreviations( final ArrayList<String> list, final ProgressDialog dialog )
	throws IOException
	{
		final HashSet<String> set = new HashSet<String>();
		visitAllDocuments( new DocumentVisitor(){

			public boolean visitDocument( Document document )
			{
				dialog.signalInterrupt();
				dialog.setSubTitle(document.getTitleMarkup());
				for(IContentElement e : document.getRootSection().getChildrenClosure(false)) {
					if(e instanceof WordBase)
					{
						String text = ((WordBase) e).getText();
						if(text.length() > 1)
							for(int i=1; i<text.length(); i++) {
								if(Character.isUpperCase(text.charAt(i)))
									set.add(text);
							}
					}
				}
				return false;
			}});
		list.addAll(set);
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}
}
