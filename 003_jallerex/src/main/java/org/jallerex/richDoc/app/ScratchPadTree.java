/*
 * Shows a scratch pad as a tree of SectionProxy nodes, where file-backed nodes are XML documents
 * stored in ScratchPadFrame.DIR, and drives a RichView from the tree's selection. When the
 * selection changes, the previously selected node's document is saved if it was modified. The
 * newly selected node's document is then loaded later on the event queue, either from its file or
 * assembled from its descendants. A change listener on the RichView's current document marks the
 * selected node as modified and copies a top-level section title into the node. Drag and drop
 * moves nodes, or clones a file-backed node into a new file. The Insert and Delete keys open
 * popups that create nodes or remove them, optionally with their files.
 */
package org.jallerex.richDoc.app;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.INewDocumentListener;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.docStructure.SectionProxyTreeCellRenderer;
import org.jallerex.richDoc.docStructure.SectionProxyTreeModel;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentChangeAdapter;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.io.DirectoryInputStreamFactory;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.DisposeListener;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.DropListener;
import org.jallerex.utils.swing.DropPosition;
import org.jallerex.utils.swing.ITreeDndEvent;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.swing.lang.SelectLanguageDialog;
import org.jallerex.utils.xml.XmlWriter;

public class ScratchPadTree extends DragDropTree implements DisposeListener {

	/**
	 * The constructor registers a listener only when this is non-null, but the selection, save and
	 * focus code all call it directly.
	 */
	private RichView richView;
	/**
	 * Typed copy of the tree model, refreshed by the setModel override so that every model call
	 * here goes through SectionProxyTreeModel.
	 */
	private SectionProxyTreeModel model;
	/**
	 * Directory holding the XML file of each file-backed node; file names come from the node's
	 * getShortName.
	 */
	private static final String dir = ScratchPadFrame.DIR;
	
	/**
	 * The cast runs after super.setModel, so passing a model that is not a SectionProxyTreeModel
	 * installs it in the tree and then throws ClassCastException.
	 */
	@Override
	public void setModel(TreeModel newModel) {
		super.setModel(newModel);
		model = (SectionProxyTreeModel)newModel;
	}
	
	private class DocumentChangeListener extends DocumentChangeAdapter {
		@Override
		public void contentChanged(IContentElement element) {
			// Assumes a selection exists. The node is captured now, so the deferred title update
			// goes to the node that was selected when the event fired, even if the selection
			// changes before the runnable runs.
			final SectionProxy node = (SectionProxy)getSelectionPath().getLastPathComponent();
			if(isMainTitleParagraph(element)) {
				// The title is copied once the edit is done: its first change event comes mid-edit.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						node.setTitle(((Paragraph)element).getAsMarkup(false));
						model.updateNode(node);
						MySwingUtils.getAncestorOfClass(ScratchPadTree.this, ScratchPadFrame.class).updateTitle();
					}
				});
			}
			// The model is notified only when the flag flips, so a run of edits triggers a single
			// node update until a save clears the flag.
			if(!node.isModified()) {
				node.setModified(true);
				model.updateNode(node);
			}
		}
		private boolean isMainTitleParagraph(IContentElement element) {
			// Matches only the title paragraph of a top-level section, one whose grandparent is
			// the Document itself; titles of nested sections never rename the node.
			return element instanceof Paragraph && ((Paragraph)element).isSectionTitle() && element.getContentParent().getContentParent() instanceof Document;
		}
	}
	/**
	 * A single instance, so updateDocument can detach it from the old document before attaching it
	 * to the new one.
	 */
	private DocumentChangeListener documentChangeListener = new DocumentChangeListener();
	private Document document;

	private static class MyDropListener extends DropListener {
		/**
		 * With drop false, only the result is computed, so the drag can be accepted or refused;
		 * only with drop true is the model changed. Every refusal returns null.
		 */
		protected ProcessDropResult processDrop(ITreeDndEvent dtde, boolean drop, int dropAction, Point mousePosition) {
			
			ScratchPadTree tree = (ScratchPadTree)dtde.getDropTree();
			SectionProxyTreeModel model = (SectionProxyTreeModel)tree.getModel();
			TreePath destPath = getDestPath(tree);
			if(destPath == null)
				return null;
			SectionProxy dragDest = (SectionProxy)destPath.getLastPathComponent();
			SectionProxy dragSource = (SectionProxy)this.dragSource;
			if(dragSource == dragDest)
				return null;
			if(dragSource.getParent() == null)
				return null; // can't move root
			Rectangle destBounds = tree.getPathBounds(destPath);
			DropPosition dropPosition = new DropPosition(destBounds, location, destPath);
			ProcessDropResult dropResult = null;
			// Copying requires a source file, because createCopy reads it; a copy action on a node
			// without a file is handled as a move.
			boolean copy = dropAction==DnDConstants.ACTION_COPY && dragSource.hasFile();
			if(dropPosition.getPosition() != DropPosition.Position.INSIDE) {
				// drop beside node
				dropResult = dropNodeBesideNode(model, dropPosition, dragSource, dragDest, copy, drop);
			} else {
				if(dragDest instanceof SectionProxy) {
					// drop into group
					dropResult = dropNodeToGroup(model, dropPosition, dragSource, dragDest, copy, drop);
				}
			}
			// The original dragSource is selected after the drop, so after a copy the selection
			// stays on the source, not on the new node.
			if(drop)
				tree.scrollToAndSelect(TreeUtils.makePath(dragSource));
			return dropResult;
		}
		/**
		 * For a move within the same parent, the target index is shifted down because removing the
		 * source first closes its slot. Example: in [A,B,C,D], dropping A below C gives destIndex
		 * 3, which becomes 2; after removal the list is [B,C,D], and inserting at 2 yields
		 * [B,C,A,D]. Dropping B below A gives destIndex 1, equal to B's index, so the drop is
		 * refused as a no-op.
		 */
		private ProcessDropResult dropNodeBesideNode(SectionProxyTreeModel model, DropPosition position, SectionProxy source, SectionProxy dest, boolean copy, boolean drop) {
			SectionProxy destParent = dest.getParent();
			if(destParent == null)
				return null; // we can't move beside root
			// A copy skips this check because it inserts a new node rather than relocating source.
			if(!copy && dest.hasParentClosure(source))
				return null; // avoid inheritance loops
			int destIndex = destParent.getChildren().indexOf(dest);
			if(position.getPosition() == DropPosition.Position.BELOW)
				destIndex++;
			if(destParent == source.getParent() && !copy) {
				int sourceIndex = source.getParent().getChildren().indexOf(source);
				if(destIndex > sourceIndex)
					destIndex--;
				if(sourceIndex == destIndex)
					return null;
			}
			if(drop)
				if(copy)
					model.addNode(destParent, destIndex, createCopy(source));
				else {
					model.removeNode(source);
					model.addNode(destParent, destIndex, source);
				}
			// ACTION_MOVE is reported even when a copy was made.
			return new ProcessDropResult(DnDConstants.ACTION_MOVE, position);
		}
		/**
		 * Loads the source file and clones it with a CloneContext taking true and no style
		 * elements. The clone is saved as dir/<new document ID>.xml and returned as a new
		 * file-backed proxy with that ID and the "Copy of" title. An unreadable source yields the
		 * error-text document from getDocumentFromFile, and that text is what gets copied. A save
		 * failure is rethrown unchecked through Exceptions.wrap.
		 */
		private SectionProxy createCopy(SectionProxy source) {
			Document document = getDocumentFromFile(source);
			document = document.clone(new CloneContext(true, new IStyleElement[0]));
			document.setTitle("Copy of " + document.getTitleMarkup());
			File file = new File(dir + "/" + document.getID() + ".xml");
			try {
				document.save(new WriteXmlContext(file, true));
			} catch (IOException e) {
				throw Exceptions.wrap(e);
			}
			return new SectionProxy(document.getID(), document.getTitleMarkup(), true);
		}
		/**
		 * Appends source as the last child of dest; the drop position serves only as the reported
		 * result.
		 */
		private ProcessDropResult dropNodeToGroup(SectionProxyTreeModel model, DropPosition position, SectionProxy source, SectionProxy dest, boolean copy, boolean drop) {
			SectionProxy sourceParent = source.getParent();
			if(sourceParent == null || sourceParent == dest)
				return null; // already there
			if(source instanceof SectionProxy)
				// avoid inheritance loops
				if(dest.hasParentClosure(source))
					return null;
			if(drop)
				if(copy)
					model.addNode(dest, createCopy(source));
				else {
					model.removeNode(source);
					model.addNode(dest, source);
				}
			return new ProcessDropResult(DnDConstants.ACTION_MOVE, position);
		}
	}
	
	public ScratchPadTree(RichView richView, SectionProxyTreeModel model) {
		super(model, new MyDropListener());
		this.richView = richView;
		if(richView != null) {
			// Each time the view loads another document, the change listener is moved to it.
			richView.addNewDocumentListener(new INewDocumentListener() {
				public void documentLoaded(Document oldDocument, Document newDocument) {
					updateDocument();
				}
			});
		}
		setEditable(true);
		setCellRenderer(new SectionProxyTreeCellRenderer() {
			@Override
			protected Icon getCellIcon(Object value) {
				// Nodes that are IconProvider supply their own icon; any other value gets a null
				// icon.
				return (value instanceof IconProvider) ? ((IconProvider)value).getIcon() : null;
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click moves keyboard focus into the editor, but only when the view is
				// editable, which is the case only for file-backed nodes.
				if(e.getClickCount() > 1 && ScratchPadTree.this.richView.isEditable())
					ScratchPadTree.this.richView.requestFocus();
			}
		});
		getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				indexSelectionChanged(e);
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Delete and Insert are consumed, so other key listeners do not act on them as
				// well.
				switch(e.getKeyCode()) {
				case KeyEvent.VK_DELETE:
					deleteItem();
					e.consume();
					break;
				case KeyEvent.VK_INSERT:
					createNewItem();
					e.consume();
					break;
				}
			}
		});
	}

	protected JPopupMenu createPopupMenu(Object selectedObject) {
		final SectionProxy node = (SectionProxy)selectedObject;

		JPopupMenu menu = new JPopupMenu();
		
		// Toggling Displayable decides whether loadNodeDocument returns a document for this node,
		// both when it is selected and inside a parent's compound document.
		JCheckBoxMenuItem displayableItem = new JCheckBoxMenuItem(new AbstractAction("Displayable")
		{
			public void actionPerformed(ActionEvent e)
			{
				node.setDisplayable(!node.isDisplayable());
				model.updateNode(node);
			}
		});
		menu.add(displayableItem);
		displayableItem.setSelected(node.isDisplayable());
		
		JCheckBoxMenuItem hasFileItem = new JCheckBoxMenuItem(new AbstractAction("Has File")
		{
			public void actionPerformed(ActionEvent e)
			{
				// The file is deleted or created before the flag is toggled; if creation fails,
				// the action returns and the node keeps its old state. Displayable is then set to
				// match the new hasFile value.
				if(node.hasFile())
					new File(dir + "/" + node.getShortName()).delete();
				else
					try { createNewScratchFile(node, node.getLocale()); } catch(IOException ex) { ex.printStackTrace(); return; }
				node.setHasFile(!node.hasFile());
				node.setDisplayable(node.hasFile());
				model.updateNode(node);
			}
		});
		menu.add(hasFileItem);
		hasFileItem.setSelected(node.hasFile());

		menu.add(new JMenuItem(new AbstractAction("Language...")
		{
			public void actionPerformed(ActionEvent e)
			{
				Locale loc = SelectLanguageDialog.askForLanguage(MySwingUtils.getFrameAncestor(ScratchPadTree.this),
						node.getLocale());
				// A null result from the dialog leaves the node's locale unchanged.
				if(loc != null)
				{
					node.setLocale(loc);
					model.updateNode(node);
				}
			}
		}));
		
		return menu;
	}
	public void disposed() {
		saveLastItem();
	}
	/**
	 * Persists the selected node's ID under "lastId", or removes that key when nothing is
	 * selected. This is skipped entirely when restoreLastItem was given an explicit ID.
	 */
	private void saveLastItem() {
		String id = null;
		if(explicitFirstId == null) {
			TreePath path = getSelectionPath();
			if(path != null) {
				SectionProxy node = (SectionProxy)path.getLastPathComponent();
				id = node.getID();
			}
			if(id == null)
				OptionsCache.remove(getClass(), "lastId");
			else
				OptionsCache.put(getClass(), "lastId", id);
		}
	}
	/**
	 * Set by restoreLastItem; while non-null, disposal does not overwrite the stored "lastId".
	 */
	private String explicitFirstId;
	/**
	 * An explicit ID takes precedence over the stored "lastId". An ID that the model cannot locate
	 * selects nothing.
	 */
	public void restoreLastItem(String lastId) {
		explicitFirstId = lastId;
		String id = lastId;
		if(id == null)
			id = OptionsCache.get(getClass(), "lastId");
		if(id != null)
			selectNode(id);
	}
	
	public void selectNode(String nodeId) {
		SectionProxy node = model.locateNode(nodeId);
		if(node != null)
			selectNode(node);
	}
	
	public void selectNode(SectionProxy node) {
		scrollToAndSelect(TreeUtils.makePath(node));
	}
	
	/**
	 * Removing the listener from the previous document first stops edits to a document that is no
	 * longer shown from marking the selected node.
	 */
	protected void updateDocument() {
		if(document != null)
			document.removeChangeListener(documentChangeListener);
		document = richView.getDocument();
		if(document != null) {
			document.addChangeListener(documentChangeListener);
		}
	}

	/**
	 * The root, which has no parent, cannot be deleted. Its parent is selected before the removal,
	 * so the selection never points at a removed node.
	 */
	protected void deleteItem() {
		TreePath path = getSelectionPath();
		if(path == null)
			return;
		final SectionProxy node = (SectionProxy)path.getLastPathComponent();
		final SectionProxy parent = node.getParent();
		if(parent == null)
			return;
		// If any node in the subtree has a file, the user chooses whether the files go too;
		// otherwise the node is removed at once.
		if(containsFiles(node)) {
			displayDeleteMenu(node, path);
		} else {
			scrollToAndSelect(TreeUtils.makePath(parent));
			model.removeNode(node);
		}
	}
	private void displayDeleteMenu(final SectionProxy node, TreePath path) {
		Rectangle bounds = getPathBounds(path);
		JPopupMenu popup = new JPopupMenu();
		JMenuItem deleteWithoutFiles = new JMenuItem("Delete Item(s) BUT LEAVE Files");
		popup.add(deleteWithoutFiles);
		deleteWithoutFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scrollToAndSelect(TreeUtils.makePath(node.getParent()));
				model.removeNode(node);
			}
		});
		JMenuItem deleteWithFiles = new JMenuItem("Delete Item(s) INCLUDING Files");
		deleteWithFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scrollToAndSelect(TreeUtils.makePath(node.getParent()));
				deleteFiles(node);
				model.removeNode(node);
			}
		});
		popup.add(deleteWithFiles);
		// Shows the popup just below the selected row.
		popup.show(this, bounds.x, bounds.y + bounds.height);
	}
	/**
	 * SectionProxy iterates over its children, so this walks the whole subtree depth-first and
	 * deletes the file of every file-backed node.
	 */
	private void deleteFiles(SectionProxy node) {
		if(node.hasFile())
			new File(dir + "/" + node.getShortName()).delete();
		for(SectionProxy child : node) {
			deleteFiles(child);
		}
	}
	/**
	 * Depth-first search that stops at the first file-backed node it finds.
	 */
	private boolean containsFiles(SectionProxy node) {
		if(node.hasFile())
			return true;
		for(SectionProxy child : node) {
			if(containsFiles(child))
				return true;
		}
		return false;
	}
	/**
	 * Offers a group or an item as a new child of the selected node, in a popup below its row.
	 */
	protected void createNewItem() {
		final TreePath path = getSelectionPath();
		if(path == null)
			return;
		final SectionProxy node = (SectionProxy)path.getLastPathComponent();
		if(!(node instanceof SectionProxy))
			return;
		final Rectangle bounds = getPathBounds(path);

		JPopupMenu popup = new JPopupMenu();
		JMenuItem newGroup = new JMenuItem("Group");
		popup.add(newGroup);
		newGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createNewGroup(path, node);
			}
		});
		JMenuItem newItem = new JMenuItem("Item");
		popup.add(newItem);
		newItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createNewItem(path, node);
			}
		});
		popup.show(this, bounds.x, bounds.y + bounds.height);
	}
	protected void createNewGroup(TreePath path, SectionProxy parentGroup) {
		// Groups have no file. Editing starts on the new row right away so its placeholder title
		// can be replaced.
		SectionProxy newGroup = new SectionProxy(SectionProxy.createNewId(), "New Group", false);
		model.addNode(parentGroup, newGroup);
		TreePath newPath = TreeUtils.makePath(newGroup);
		scrollToAndSelect(newPath);
		startEditingAtPath(newPath);
	}
	/**
	 * The file is written before the node enters the model, so an I/O failure adds nothing. The
	 * new item takes the parent group's locale.
	 */
	protected void createNewItem(TreePath path, SectionProxy parentGroup) {
		SectionProxy newItem = new SectionProxy(SectionProxy.createNewId(), "Title", true);
		try {
			createNewScratchFile(newItem, parentGroup.getLocale());
		} catch(IOException e) {
			e.printStackTrace();
			return;
		}
		model.addNode(parentGroup, newItem);
		TreePath newPath = TreeUtils.makePath(newItem);
		scrollToAndSelect(newPath);
		startEditingAtPath(newPath);
	}
	private void createNewScratchFile(SectionProxy node, Locale locale) throws IOException {
		XmlWriter writer = null;
		try {
			writer = new XmlWriter(new PrintWriter(new FileWriter(dir + "/" + node.getShortName())));
			// Writes a minimal article: a document element whose language attribute is the locale
			// string, or null when there is no locale, holding one unnumbered section titled
			// "Title". The writer is closed in the finally block even when a write fails.
			writer.writeStartElement("document", new String[] {"class", "article", "language", locale!=null ? locale.toString() : null});
			writer.writeStartElement("section", new String[] {"hasNumber", "false"});
			writer.writeElement("title", new String[] {"Title"});
			writer.writeEndElement("section");
			writer.writeEndElement("document");
		} finally {
			if(writer != null)
				writer.close();
		}
	}
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(200, 300);
	}
	/**
	 * Saves the selected node, but only if it has a file and is marked modified.
	 */
	public void saveItem() {
		TreePath path = getSelectionPath();
		if(path != null)
			saveOldItem(path);
	}
	protected void indexSelectionChanged(TreeSelectionEvent event) {
		// This must run before the deferred setDocument. saveOldItem saves richView.getDocument(),
		// which at this moment still holds the old node's document.
		saveOldItem(event.getOldLeadSelectionPath());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				TreePath path = getSelectionPath();
				Document document = null;
				boolean editable = false;
				// Assumes the tree sits inside a ScratchPadFrame; frame is used even when the
				// selection is empty.
				ScratchPadFrame frame = MySwingUtils.getAncestorOfClass(ScratchPadTree.this, ScratchPadFrame.class);
				if(path != null) { 
					final SectionProxy scratchNode = (SectionProxy)path.getLastPathComponent();
					document = loadNodeDocument(scratchNode);
					// Only file-backed nodes are editable; compound documents built from groups
					// are shown read-only.
					editable = scratchNode.hasFile();
					if(editable)
						frame.addToRecentlyUsedList(scratchNode.getID());
				}
				richView.setDocument(document);
				richView.setEditable(editable);
				frame.updateTitle();
			}
		});
	}
	private String getTempDir() {
		return StringUtils.removeTail(System.getProperty("java.io.tmpdir"), File.separator) + "/scratchPad";
	}
	/**
	 * Before saving, the existing file is renamed into a uniquely named file under the temp
	 * "scratchPad" directory. If the save throws, the partly written file is deleted and the
	 * backup is renamed back. If the rename fails, the save goes ahead without a backup.
	 */
	private void saveOldItem(TreePath oldPath) {
		if(oldPath == null)
			return;
		SectionProxy node = (SectionProxy)oldPath.getLastPathComponent();
		if(!node.hasFile())
			return;
		if(node.isModified()) {
			File file = new File(dir + "/" + node.getShortName());
			File backup = null;
			try {
				if(file.isFile()) {
					String tempDir = getTempDir();
					new File(tempDir).mkdirs();
					backup = new File(tempDir + "/" + StringUtils.createUniqueToken());
					if(!file.renameTo(backup)) {
						System.err.println("Backup failed!");
						backup = null;
					}
				}
				richView.getDocument().save(new WriteXmlContext(file, true));
			} catch(IOException e) {
				e.printStackTrace();
				if(backup != null) {
					file.delete();
					backup.renameTo(file);
				}
				return;
			}
			// The modified flag is cleared only after a successful save, so a failed save is
			// attempted again on the next selection change or saveItem call.
			node.setModified(false);
			model.updateNode(node);
		}
	}
	/**
	 * Returns null for a non-displayable node. A node with a file is read from dir; any other node
	 * is built into a compound document.
	 */
	public static Document loadNodeDocument(SectionProxy node) {
		if(!node.isDisplayable())
			return null;
		if(node.hasFile())
			return getDocumentFromFile(node);
		else {
			Document document = createCompoundDocument(node);
			return document;
		}
	}
	public static Document createCompoundDocument(SectionProxy node) {
		Document document = new Document();
		addNode(document, node);
		return document;
	}
	/**
	 * Each node becomes a section titled after it. A child with children recurses into a nested
	 * section. A childless child has its own document loaded, and that document's root page is
	 * detached, retagged as "section" and appended. Example: a group G with an item X and a
	 * subgroup H holding item Y gives section G containing X's page and section H, and section H
	 * contains Y's page.
	 */
	private static void addNode(ICompoundContentElement parent, SectionProxy node) {
		Section section = Section.createNewSection(node.getTitle());
		parent.addChild(section, false);
		for(SectionProxy child : node.getChildren()) {
			if(!child.getChildren().isEmpty()) {
				addNode(section, child);
			} else {
				Document doc = ScratchPadTree.loadNodeDocument(child);
				// non-displayable items are left out
				if(doc == null)
					continue;
				Page root = doc.detachRoot();
				root.setTagName("section");
				section.addChild(root, false);
			}
		}
	}
	/**
	 * Any failure, including a missing file, is turned into a text document instead of an
	 * exception, so selecting a broken node displays the error in the view.
	 */
	protected static Document getDocumentFromFile(SectionProxy node) {
		try {
			InputStream stream = null;
			DirectoryInputStreamFactory factory = new DirectoryInputStreamFactory(dir);
			try {
				stream = factory.getInputStream(node.getShortName());
				DocumentBuildContext context = new DocumentBuildContext(stream);
				context.setVerticalPadding(true);
				return Document.load(context);
			} finally {
				if(stream != null)
					factory.closeStream(stream);
			}
		} catch(Exception e) {
			Exception error = e;
			error.printStackTrace();
			// report the innermost cause
			while(error.getCause() != null && error.getCause() instanceof Exception) {
				error = (Exception)error.getCause();
			}
			return Document.createText(String.valueOf(error.getMessage()));
		}
	}
}
