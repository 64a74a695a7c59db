/*
 * Shows the book's table of contents as a drag-and-drop Swing tree of SectionProxy nodes and keeps
 * it in step with the open rich document. An inner drop listener checks each drag position and
 * decides whether the dragged node goes inside or beside the target. On a real drop it either
 * reorders sections within one document or moves the node between files through the tree model and
 * renumbers the global TOC. A second inner listener takes change events from the RichView's
 * document and copies added, removed, moved, renumbered and retitled sections onto the tree nodes,
 * caching nodes by section ID. updateDocument moves that listener to each newly loaded document
 * and empties the cache.
 */
package org.jallerex.richDoc.app;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.INewDocumentListener;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.docStructure.SectionProxyTreeCellRenderer;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentChangeAdapter;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.DropListener;
import org.jallerex.utils.swing.DropPosition;
import org.jallerex.utils.swing.ITreeDndEvent;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.TreeUtils;

public class BookEditorTree extends DragDropTree {
    /**
     * Typed handle on the current tree model; setModel updates it only when the new model is a
     * BookEditorDocGroupModel, otherwise it keeps its previous value.
     */
    private BookEditorDocGroupModel model;

    /**
     * Supplies the popup menus, Delete-key handling and the RichView; it can be replaced through
     * setMenuController.
     */
    BookEditorTreeController controller;

    /**
     * processDrop runs with drop false while the drag hovers, to test whether a drop is allowed,
     * and with drop true on release to carry it out; a null result refuses the drop at that point.
     */
    private class BookEditorDropListener extends DropListener {
        protected ProcessDropResult processDrop(ITreeDndEvent dtde, boolean drop, int dropAction,
                Point mousePosition) {
            BookEditorTree tree = (BookEditorTree) dtde.getDropTree();

            // find what node we are pointing at right now
            TreePath destPath = getDestPath(tree);
            if (destPath == null) {
                return null;
            }

            // dragSource is the node being dragged, held by the DropListener base class.
            SectionProxy dragDest = (SectionProxy) destPath.getLastPathComponent();
            SectionProxy dragSource = (SectionProxy) this.dragSource;
            // don't do anything if the source and dest are the same
            if (dragSource == dragDest) {
                return null;
            }

            // don't allow that they source is the root node.
            if (dragSource.getParent() == null) {
                return null;
            }

            // don't allow the source of the drag to be the root node
            if (dragSource.getParent() == null) {
                return null;
            }

            // for courses, the destination can't be a page node
            boolean isCourse = dragDest.getRoot().getDocClazz() == DocumentClass.scormCourse;
            if (isCourse && dragDest.hasFile()) {
                return null;
            }

            // DropPosition compares the mouse location with the target row's bounds; every
            // position other than INSIDE is handled as a drop beside the target.
            Rectangle destBounds = tree.getPathBounds(destPath);
            DropPosition dropPosition = new DropPosition(destBounds, location, destPath);

            ProcessDropResult dropResult = null;

            if (dropPosition.getPosition() != DropPosition.Position.INSIDE) {
                dropResult = dropNodeBesideNode(tree, dropPosition, dragSource, dragDest, drop);
            } else {
                dropResult = dropNodeInsideNode(tree, dropPosition, dragSource, dragDest, drop);
            }

            // for a real drop, select the dragged item
            if (drop) {
                tree.scrollToAndSelect(TreeUtils.makePath(
                        BookEditorTree.this.getManager(tree).getExternals().getToc()
                                .locateNode(dragSource.getID())));
            }

            return dropResult;
        }

        /**
         * Makes source the last child of dest; -1 tells performOperation to append rather than
         * insert at an index.
         */
        private ProcessDropResult dropNodeInsideNode(BookEditorTree tree,
                DropPosition position, SectionProxy source, SectionProxy dest, boolean drop) {
            if (dest == null) {
                return null;
            }

            // don't allow the dragSource to become a child of itself
            if (dest.hasAncestor(source)) {
                return null;
            }

            // only pages can be dragged into a multipage SCO
            if (dest.isMultipageSco() && !source.hasFile()) {
                return null;
            }

            if (drop) {
                performOperation(tree, source, dest, -1);
            }
            return new ProcessDropResult(DnDConstants.ACTION_MOVE, position);
        }

        /**
         * Places source among dest's siblings, at dest's index for a drop above it and one past it
         * for a drop below it.
         */
        private ProcessDropResult dropNodeBesideNode(BookEditorTree tree,
                DropPosition position, SectionProxy source, SectionProxy dest, boolean drop) {
            SectionProxy destParent = dest.getParent();
            // don't allow the item to be dropped beside itself
            if (destParent == null || destParent == source) {
                return null;
            }

            // don't allow the drag source to become a child of itself
            if (destParent.hasAncestor(source)) {
                return null;
            }

            int destIndex = destParent.getChildren().indexOf(dest);
            if (position.getPosition() == DropPosition.Position.BELOW) {
                destIndex++;
            }

            // don't allow no-op drops, and account for index move when
            // reordering
            if (destParent == source.getParent()) {
                int sourceIndex = source.getParent().getChildren().indexOf(source);
                if (destIndex > sourceIndex) {
                    destIndex--;
                }
                if (sourceIndex == destIndex) {
                    return null;
                }
            }

            if (drop) {
                performOperation(tree, source, destParent, destIndex);
            }
            return new ProcessDropResult(DnDConstants.ACTION_MOVE, position);
        }

        /**
         * destIndex -1 appends source to dest; any other value inserts it at that index among
         * dest's children.
         */
        public void performOperation(BookEditorTree tree, SectionProxy source,
                SectionProxy dest, int destIndex) {
            SectionProxy sourceFile = source.getParentHavingFile();

            // When source lies inside a file rather than being the file node itself, the selection
            // first moves to the file node that holds it.
            if (sourceFile != source) {
                tree.setSelectionPath(sourceFile.getPath());
            }

            // Both ends lie in the same file, so only the document's Section objects are moved
            // here, not the tree nodes.
            if (source.getParentHavingFile() == dest.getParentHavingFile()) {
                // then all we need to do is reshuffle within the same file
                Document doc = BookEditorTree.this.getManager(tree).getDocument();

                Section destSection = (Section) doc.getContentElementById(dest
                        .getID());
                Section sourceSection = (Section) doc.getContentElementById(source
                        .getID());
                // Source is detached first; the index from dropNodeBesideNode already allows for
                // this removal.
                sourceSection.remove();
                if (destIndex == -1) {
                    destSection.addChild(sourceSection);
                } else {
                    destSection.addSection(destIndex, sourceSection);
                }
            } else {
                // moving between files: detach the active document first
                BookEditorTree.this.getManager(tree).setActiveDocument(null);
                BookEditorTree.this.maybePerformStructuralChange(source, dest);
                // cut the node from its old position
                BookEditorTree.this.model.removeNode(source);
                // add the node at the destination
                if (destIndex != -1) {
                    BookEditorTree.this.model.addNode(dest, destIndex, source);
                } else {
                    BookEditorTree.this.model.addNode(dest, source);
                }
                // renumber the global TOC to reflect the new placement
                try {
                    BookEditorTree.this.getManager(tree).renumberGlobalToc();
                } catch (IOException e) {
                    ProgressDialog.reportException(tree, e);
                }
            }
        }
    }

    /**
     * The tree must sit inside a BookEditorFrame, whose BookManager owns the book.
     */
    private BookManager getManager(BookEditorTree tree) {
        return MySwingUtils.getAncestorOfClass(tree,
                BookEditorFrame.class).getManager();
    }

    /**
     * The root is a blank SectionProxy, and setModel refuses calls off the event thread, so the
     * tree must be built on the Swing event thread.
     */
    public BookEditorTree(BookEditorTreeController controller) {
        setDropListener(new BookEditorDropListener());
        setCellRenderer(new SectionProxyTreeCellRenderer());
        setModel(new BookEditorDocGroupModel(new SectionProxy(null, "", false),
                this));
        addKeyListener(controller);
        setEditable(true);
        this.controller = controller;

        RichView richView = controller.getRichView();
        if (richView != null) {
            // Each document the RichView loads triggers updateDocument, which moves the change
            // listener onto the new document.
            richView.addNewDocumentListener(new INewDocumentListener() {
                public void documentLoaded(Document oldDocument,
                        Document newDocument) {
                    BookEditorTree.this.updateDocument();
                }

            });
        }
    }

    public void maybePerformStructuralChange(SectionProxy source,
            SectionProxy dest) {
        if (source.hasFile() && dest.hasFile()) {
            // can't be a structural change in this case...
            return;
        }
    }

    /**
     * An ID with no matching node is ignored.
     */
    public void selectNode(String nodeId) {
        SectionProxy node = model.locateNode(nodeId);
        if (node != null) {
            selectNode(node);
        }
    }

    public void selectNode(SectionProxy node) {
        scrollToAndSelect(TreeUtils.makePath(node));
    }

    public BookEditorDocGroupModel getModel() {
        return model;
    }

    /**
     * Throws IllegalStateException when called outside the Swing event dispatch thread.
     */
    public void setModel(TreeModel newModel) {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException();
        }
        super.setModel(newModel);
        if (newModel instanceof BookEditorDocGroupModel) {
            model = (BookEditorDocGroupModel) newModel;
        }
    }

    public SectionProxy getRoot() {
        return getModel().getRoot();
    }

    /**
     * Returns null when nothing is selected; otherwise the node at the end of the selection path.
     */
    public SectionProxy getSelectedNode() {
        TreePath path = getSelectionPath();
        if (path == null) {
            return null;
        }
        return (SectionProxy) path.getLastPathComponent();
    }

    public void setMenuController(BookEditorTreeController menuController) {
        this.controller = menuController;
    }

    /**
     * The controller may return null when the node offers no actions.
     */
    protected JPopupMenu createPopupMenu(Object selectedObject) {
        return controller.createMenu((SectionProxy) selectedObject);
    }

    /**
     * Maps section IDs to tree nodes. locateNode fills it on demand, removeFromCache drops whole
     * removed subtrees, and updateDocument clears it.
     */
    private Hashtable<String, SectionProxy> sectionMap = new Hashtable<String, SectionProxy>();

    private class DocumentChangeListener extends DocumentChangeAdapter {
        public void contentChanged(IContentElement element) {
            // A changed title paragraph belongs to its parent section, so that section's node gets
            // the new title.
            if (isSectionTitleParagraph(element)) {
                Paragraph title = (Paragraph) element;
                SectionProxy node = locateNode((Section) element
                        .getContentParent());
                if (node != null) {
                    // The title is copied once the edit is done: its change event comes mid-edit.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            node.setTitle(title.getAsMarkup(false));
                            model.fireNodeChanged(node);
                        }
                    });
                }
            } else if (element instanceof Section) {
                Section section = (Section) element;
                SectionProxy node = locateNode(section);
                if (node != null) {
                    node.setShowInToc(section.showInToc());
                }
            }
        }

        public void childRemoved(ICompoundContentElement parent, int index,
                IContentElement child) {
            if (child instanceof Section) {
                Section section = (Section) child;
                SectionProxy node = locateNode(section);
                // Cache entries for the whole removed subtree are purged, so later lookups by
                // those IDs search the TOC again.
                removeFromCache(section);
                if (node != null) {
                    removeNode(node);
                }
            }
        }

        private void removeFromCache(Section section) {
            sectionMap.remove(section.getID());
            for (IContentElement child : section) {
                if (child instanceof Section) {
                    removeFromCache((Section) child);
                }
            }
        }

        public void numberChanged(ICompoundContentElement element,
                String oldNumber, String newNumber) {
            if (element instanceof Section) {
                updateNumber((Section) element);
            }
        }

        /**
         * A section's new number also changes its descendants' decorated numbers, so the whole
         * subtree is refreshed recursively.
         */
        private void updateNumber(Section section) {
            SectionProxy node = locateNode(section);
            if (node != null) {
                node.setDecoratedNumber(ContentElement.getDecoratedNumber(section));
                model.fireNodeChanged(node);
            }

            for (IContentElement child : section) {
                if (child instanceof Section) {
                    updateNumber((Section) child);
                }
            }
        }

        private SectionProxy locateNode(Section section) {
            return (section != null) ? locateNode(section.getID()) : null;
        }

        /**
         * Looks in the cache first, then searches the document's TOC. Only hits are cached, so an
         * unknown ID is searched again on every call.
         */
        private SectionProxy locateNode(String id) {
            SectionProxy node = sectionMap.get(id);
            if (node == null) {
                node = document.getToc().locateNode(id);
                if (node != null) {
                    sectionMap.put(id, node);
                }
            }
            return node;
        }

        private void removeNode(SectionProxy node) {
            SectionProxy sel = getSelectedNode();
            // When the selection is the removed node or lies under it, the selection moves to the
            // node's parent before removal.
            if (sel != null && (sel == node || sel.hasAncestor(node))) {
                setSelectionPath(node.getParent().getPath());
            }
            model.removeNode(node);
        }

        public void childMoved(ICompoundContentElement oldParent, int oldIndex,
                ICompoundContentElement newParent, int newIndex,
                IContentElement child) {
            // The existing node object is reused: it is removed, then reinserted before the node
            // of the section's next sibling.
            if (child instanceof Section) {
                SectionProxy childNode = locateNode((Section) child);

                removeNode(childNode);

                Section newParentSection = (Section) newParent;
                SectionProxy nextNode = locateNode(((Section) child)
                        .getNextSiblingSection());
                addChild(childNode, nextNode, newParentSection);
            }
        }

        public void childrenRemoved(ICompoundContentElement parent,
                int[] indexes, IContentElement[] children) {
            // Going from last to first keeps the lower indexes valid while earlier children are
            // still present.
            for (int i = children.length - 1; i >= 0; i--) {
                childRemoved(parent, indexes[i], children[i]);
            }
        }

        public void childrenAdded(ICompoundContentElement parent,
                int[] indexes, IContentElement[] children) {
            // Going from last to first means each child's next sibling already has a node when
            // addChild looks for it. In first-to-last order that lookup would fail and the child
            // would be appended at the end.
            for (int i = children.length - 1; i >= 0; i--) {
                childAdded(parent, indexes[i], children[i]);
            }
        }

        public void childAdded(ICompoundContentElement parent, int index,
                IContentElement child) {
            if (child instanceof Section) {
                Section subSection = (Section) child;
                addChild(SectionProxy.createSectionNode(subSection),
                        locateNode(subSection.getNextSiblingSection()),
                        (Section) subSection.getContentParent());
            }
        }

        /**
         * Inserts node just before nextNode. When nextNode is null or not among parentNode's
         * children, indexOf gives -1 and node is appended. Example: children [A,B] and nextNode B
         * give index 1, so the result is [A,node,B]. Nothing happens when the parent has no node.
         */
        private void addChild(SectionProxy node, SectionProxy nextNode,
                Section parent) {

            SectionProxy parentNode = locateNode(parent);
            if (parentNode != null) {
                int nodeIndex = parentNode.getChildren().indexOf(nextNode);
                model.addNode(parentNode,
                        (nodeIndex != -1) ? nodeIndex : parentNode
                                .getChildren().size(), node);

            }
        }

        private boolean isSectionTitleParagraph(IContentElement element) {
            return Paragraph.isSectionTitle(element);
        }
    }

    private DocumentChangeListener documentChangeListener = new DocumentChangeListener();
    private Document document;

    /**
     * Moves the listener from the old document to the RichView's current one and clears the cache,
     * whose nodes belong to the old TOC. No listener is attached when the RichView has no
     * document.
     */
    protected void updateDocument() {
        if (document != null) {
            document.removeChangeListener(documentChangeListener);
        }
        RichView richView = controller.getRichView();
        document = richView.getDocument();
        sectionMap.clear();
        if (document != null) {
            document.addChangeListener(documentChangeListener);
        }
    }
}
