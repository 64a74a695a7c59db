/*
 * Shows the content tree of a rich-text document in a Swing tree and keeps that tree in step with
 * the document and with an optional RichView. A document is turned into a tree model of browser
 * nodes, built according to the chosen ModelBrowserType. A document change listener then patches
 * that model as children are added, removed or moved. Caret changes in the view select the
 * matching node, and selecting a node notifies registered listeners and scrolls the view. Two
 * flags, fireModelSelectedEnabled and selectionUpdateEnabled, stop these two directions from
 * feeding back into each other. The tree also supports moving or copying elements by drag and
 * drop, deleting with the Delete key and double-click actions.
 */
package org.jallerex.richDoc.modelBrowser;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.IActiveElementsChangeListener;
import org.jallerex.richDoc.INewDocumentListener;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingClip;
import org.jallerex.richDoc.drawing.model.DrawingTransform;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.math.model.DisplayedMath;
import org.jallerex.richDoc.math.model.Row;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.DescriptionList;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentChangeAdapter;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IDocumentChangeListener;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.swing.RichFieldTreeRenderer;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.DisposeListener;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.DropListener;
import org.jallerex.utils.swing.DropPosition;
import org.jallerex.utils.swing.ITreeDndEvent;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyButton;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleToolbar;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;

/**
 * Panel that hosts the browser tree and an optional view-type toolbar; it also acts as a dispose
 * listener so it can detach from its view and save the chosen type.
 */
public class ModelBrowserPanel extends MyPanel implements DisposeListener {

    /**
     * Delay in milliseconds before the deferred tree revalidate and repaint, used while the model
     * is being changed.
     */
    private static final int DELAY = 500;
    private DragDropTree tree;
    /**
     * Receives the element picked in the tree, through fireModelSelected, and only while a view is
     * attached.
     */
    private ArrayList<ModelBrowserSelectionListener> listeners = new ArrayList<ModelBrowserSelectionListener>();
    /**
     * True enables firing selected model to the listeners, false disables it.
     */
    private boolean fireModelSelectedEnabled = true;
    /**
     * True enables updating selected node from the caret, false disables it.
     */
    private boolean selectionUpdateEnabled = true;
    /**
     * May stay null when the panel is built from a document alone; caret syncing and selection
     * notifications are then skipped, because both check for a view.
     */
    private RichView view;

    /**
     * No view and no document: the type is restored from stored options and the tree has no model
     * until setView or setDocument is called.
     */
    public ModelBrowserPanel() {
        init(null);
    }

    public ModelBrowserPanel(RichView view) {
        this(view, true);
    }

    /**
     * The showToolbar assignment must come before init, because init reads it to decide whether to
     * build the toolbar.
     */
    public ModelBrowserPanel(RichView view, boolean showToolbar) {
        this.showToolbar = showToolbar;
        init(null);
        setView(view);
    }

    /**
     * Document-only browser with the default toolbar; since no view is attached, tree selections
     * are not passed on to listeners.
     */
    public ModelBrowserPanel(Document document) {
        init(null);
        setDocument(document);
    }

    /**
     * Fixed type and no toolbar; the type is not read from stored options because init only does
     * that when given null.
     */
    public ModelBrowserPanel(Document document, ModelBrowserType type) {
        this.showToolbar = false;
        init(type);
        setDocument(document);
    }
    /**
     * Rebinds the panel to whatever document the view loads, which rebuilds the tree model.
     */
    private INewDocumentListener newDocumentListener = new INewDocumentListener() {

        public void documentLoaded(Document oldDocument, Document newDocument) {
            setDocument(newDocument);
        }
    };

    private IActiveElementsChangeListener caretListener = new IActiveElementsChangeListener() {

        public void activeElementsChanged() {
            updateNodeByCaret();

        }
    };

    /**
     * Mirrors the view's active elements into the tree: a caret wins over a multi-element
     * selection, and with neither the tree selection is cleared. Firing is switched off during
     * this so the node selection is not sent back to listeners and the view.
     */
    private void updateNodeByCaret() {
        if (view == null)
            return;
        if (!selectionUpdateEnabled || view == null)
            return;
        fireModelSelectedEnabled = false;// disable listener firing
        // With a caret, the node is the one for the model of the word under the caret; otherwise
        // each selected view element is mapped to its model and all of them are selected.
        if (view.getCaret() != null)
            selectNode(view.getCaret().getWord().getModel());
        else if (view.getSelectedElements().length > 0)
            selectNodes(CollectionUtils.transformArray(
                    view.getSelectedElements(),
                    new CollectionUtils.Transformer<IViewElement, IContentElement>() {

                        public IContentElement transform(IViewElement value) {
                            return value.getModel();
                        }
                    }, IContentElement.class));
        else
            selectNode(null);

        fireModelSelectedEnabled = true;
    }
    /**
     * Default only; init always replaces it through setType.
     */
    private ModelBrowserType type = ModelBrowserType.PARAGRAPHS;
    /**
     * setType indexes this array by the type's ordinal, so the entries must follow the enum order;
     * the null slot has no button and is skipped both when filling the toolbar and when toggling
     * selection.
     */
    private JButton[] buttons;
    /**
     * Element and id of the lead tree selection, set by the selection listener even when the node
     * is not a ModelBrowserTreeNode.
     */
    protected IContentElement selectedElement;
    protected String selectedElementId;
    private boolean showToolbar = true;
    /**
     * Single-shot timer that revalidates and repaints the tree once model changes settle.
     */
    Timer updateTreeTimer;

    /**
     * Builds the timer, optional toolbar, tree, renderer and input listeners, then applies the
     * type, which creates the first model.
     */
    private void init(ModelBrowserType type) {
        this.setLayout(new BorderLayout());

        updateTreeTimer = new Timer(DELAY, new ActionListener() {

            public synchronized void actionPerformed(ActionEvent e) {
                tree.revalidate();
                tree.repaint();
            }
        });
        // Not repeating, so each restart() from treeDidChange pushes the repaint back; a burst of
        // changes ends in one repaint DELAY ms after the last one.
        updateTreeTimer.setRepeats(false);


        if (showToolbar)
            initToolbar();
        // The tree field is assigned inside this expression, so everything below that uses tree
        // must come after it.
        this.add(new JScrollPane(tree = new DragDropTree(new DropListener() {

            @Override
            protected org.jallerex.utils.swing.DropListener.ProcessDropResult processDrop(ITreeDndEvent dtde,
                                                                                       boolean drop, int dropAction, Point mousePosition) {

                // processDrop runs during drag-over with drop false, only to validate and pick
                // feedback, and again on release with drop true to perform the change; a null
                // destination rejects the drop.
                TreePath destPath = getDestPath(dtde);
                if (destPath == null)
                    return null;
                final ModelBrowserTreeNode dragDest = (ModelBrowserTreeNode) destPath
                        .getLastPathComponent();
                // The dragged nodes are mapped to their document elements; every check below works
                // on elements, not nodes.
                final ModelBrowserTreeNode[] source = (ModelBrowserTreeNode[]) dragSource;
                IContentElement[] sourceElements = CollectionUtils
                        .transformArray(
                                source,
                                new CollectionUtils.Transformer<ModelBrowserTreeNode, IContentElement>() {

                                    public IContentElement transform(ModelBrowserTreeNode value) {
                                        return value.getElement();
                                    }
                                }, IContentElement.class);
                // checking illegal moves: don't move titles

                for (IContentElement e : sourceElements)
                    if (Paragraph.isTitle(e))
                        return null;

                // Works out from the destination row's bounds and the cursor location whether the
                // drop lands above, below or inside that row.
                DropPosition pos = new DropPosition(tree
                        .getPathBounds(destPath), location, destPath);
                boolean isInside = pos.getPosition() == DropPosition.Position.INSIDE;

                final ModelBrowserTreeNode destParent = (ModelBrowserTreeNode) (isInside ? dragDest
                        : dragDest.getParent());

                // Several dragged elements must share one parent, because the move code takes the
                // old parent and old indices from the first element alone.
                if (!areSiblings(sourceElements))
                    return null;

                // don't drop into one of the dragged nodes
                if (ArrayUtils.contains(destParent, source))
                    return null;

                boolean success = false;
                // A copy action clones the elements and leaves the originals; any other action
                // moves them.
                boolean copy = dropAction == DnDConstants.ACTION_COPY;
                if (isInside) {
                    success = moveInside(dragDest.getElement(), sourceElements,
                            drop, false, copy);
                } else {
                    // Placing beside the target is tried first; if its parent rejects the
                    // elements, the drop falls back to inside the target and the feedback position
                    // is changed to match.
                    success = moveBeside(dragDest.getElement(), sourceElements,
                            pos.getPosition(), drop, copy);
                    if (!success) {
                        pos.setPosition(DropPosition.Position.INSIDE);
                        success = moveInside(dragDest.getElement(),
                                sourceElements, drop, false, copy);
                    }
                }

                // A result is returned only for a valid hover, so the tree shows move feedback;
                // after a real drop, or on rejection, the result is null.
                return success && !drop ? new ProcessDropResult(
                        DnDConstants.ACTION_MOVE, pos) : null;
            }

            /**
             * Returns true if all children have the same parent.
             */
            private boolean areSiblings(IContentElement[] elements) {
                // Stays null until the first element sets it; an empty array counts as siblings.
                ICompoundContentElement p = null;
                for (IContentElement e : elements)
                    if (p == null)
                        p = e.getContentParent();
                    else if (p != e.getContentParent())
                        return false;
                return true;
            }

            // Appends children at the end of parent. With drop false it only validates.
            // allowNoChange false rejects dropping into the current parent as a no-op, while
            // moveBeside passes true because reordering inside the same parent is allowed.
            private boolean moveInside(final IContentElement parent,
                                       final IContentElement[] children, boolean drop,
                                       boolean allowNoChange, boolean copy) {
                // Only the first child is checked, since the children were already found to be
                // siblings.
                if (!allowNoChange && children[0].getContentParent() == parent)
                    return false;

                // Rejects dropping an element into itself or into one of its own descendants,
                // which would create a cycle.
                for (IContentElement child : children)
                    if (child instanceof ICompoundContentElement
                            && CompoundContentElement.isAncestorOf(
                            (ICompoundContentElement) child, parent))
                        return false;

                for (IContentElement child : children)
                    if (!checkCompatibility(parent, child))
                        return false;

                if (drop) {
                    ICompoundContentElement oldParent = children[0]
                            .getContentParent();
                    // Old positions are taken before anything is removed, so the clean-up after
                    // removal can work at the places the children left.
                    int[] oldIndices = CompoundContentElement.indexOf(oldParent,
                            children);
                    Document doc = ModelBrowserPanel.this.document;
                    // The move is one undo step; the finally block closes the group even if an
                    // edit throws.
                    doc.startUndoGroup(copy ? "Copy Elements"
                            : "Move Elements");
                    try {
                        if (copy) {
                            // clone children if copying
                            for (int i = 0; i < children.length; i++) {
                                // Clones replace the entries in the array, so the addition and the
                                // caret placement below act on the copies.
                                children[i] = children[i]
                                        .clone(new CloneContext(children[i],
                                        true));
                            }
                        }
                        // The cast holds because checkCompatibility only accepts
                        // ICompoundContentElement parents.
                        ICompoundContentElement compoundParent = (ICompoundContentElement) parent;
                        if (!copy)
                            oldParent.removeChildren(children);

                        compoundParent.addChildren(children, compoundParent
                                .getChildCount());
                        // New children sit at the end: with 3 existing children and 2 added, the
                        // count becomes 5, so the series starts at 5 - 2 = 3 with length 2.
                        afterChildAddition(compoundParent, ArrayUtils
                                .createIntegerSeries(compoundParent
                                        .getChildCount()
                                        - children.length, children.length));
                        // Removal clean-up runs after the addition because it may delete the old
                        // parent once it is empty.
                        if (!copy)
                            afterChildRemoval(oldParent, oldIndices);
                    } finally {
                        doc.endUndoGroup();
                    }
                    // Puts the caret on the first moved or copied element.
                    if (view != null)
                        view.setCaret(view.locateView(children[0]));
                }
                return true;
            }

            // For math rows, empty boxes are consolidated at each vacated index, walking the
            // indices from last to first; other parents are removed if now empty, or else have
            // their vertical padding updated.
            private void afterChildRemoval(ICompoundContentElement parent,
                                           int[] indices) {
                if (parent instanceof Row) {
                    for (int i : ArrayUtils.reverse(indices))
                        ((Row) parent).consolidateEmptyBoxes(i);
                } else {
                    // A parent that was removed needs no padding update.
                    if (removeEmptyElement(parent))
                        return;
                    CompoundContentElement.updateVerticalPadding(parent, true);
                }
            }

            private void afterChildAddition(ICompoundContentElement parent,
                                            int[] indices) {
                if (parent instanceof Row) {
                    for (int i : ArrayUtils.reverse(indices))
                        ((Row) parent).consolidateEmptyBoxes(i);
                } else {
                    CompoundContentElement.updateVerticalPadding(parent, true);
                }

            }

            /**
             * Check if the parent has become empty after child removal and
             * remove it, if it's not 'mayBeEmpty'.
             *
             * @param parent the parent to check
             * @return true if the element has been removed.
             */
            private boolean removeEmptyElement(ICompoundContentElement parent) {
                // Removes the emptied parent and then checks its own parent the same way, so a
                // chain of containers left empty disappears. With no grandparent nothing is
                // removed, but true is still returned, so the caller skips the padding update.
                if (parent.getChildCount() == 0 && !mayBeEmpty(parent)) {
                    ICompoundContentElement grandParent = parent
                            .getContentParent();
                    if (grandParent != null) {
                        grandParent.removeChild(parent);
                        removeEmptyElement(grandParent);
                    }
                    return true;
                }
                return false;
            }

            private boolean mayBeEmpty(ICompoundContentElement element) {
                // drawing transforms and cells are kept even when empty
                return element instanceof DrawingTransform
                        || element instanceof Cell;
            }

            // Inserts children next to target, above or below it in the target's parent.
            // Validation reuses moveInside on that parent without dropping, allowing the same
            // parent so that reordering works.
            private boolean moveBeside(IContentElement target,
                                       final IContentElement[] children, DropPosition.Position position,
                                       boolean drop, boolean copy) {
                if (!moveInside(target.getContentParent(), children, false,
                        true, copy))
                    return false;

                ICompoundContentElement parent = target.getContentParent();
                // ABOVE inserts at the target's own index and BELOW at the index after it.
                int index = parent.indexOf(target);
                if (position == DropPosition.Position.BELOW)
                    index++;
                if (drop) {
                    ICompoundContentElement oldParent = children[0]
                            .getContentParent();
                    int[] oldIndices = CompoundContentElement.indexOf(oldParent,
                            children);

                    Document doc = ModelBrowserPanel.this.document;
                    doc.startUndoGroup(copy ? "Copy Elements"
                            : "Move Elements");
                    try {
                        if (copy) {
                            // clone children if copying
                            for (int i = 0; i < children.length; i++) {
                                children[i] = children[i]
                                        .clone(new CloneContext(children[i],
                                        true));
                            }
                        } else if (oldParent == parent)
                            for (int i : oldIndices)
                                if (i < index)
                                    index--;
                        if (!copy)
                            oldParent.removeChildren(children);
                        parent.addChildren(children, index);
                        afterChildAddition(parent, ArrayUtils
                                .createIntegerSeries(index, children.length));
                        if (!copy)
                            afterChildRemoval(oldParent, oldIndices);
                    } finally {
                        doc.endUndoGroup();
                    }
                    if (view != null)
                        view.setCaret(view.locateView(children[0]));
                }

                return true;
            }

            // Decides whether child may be placed under parent. Drawing elements only go into
            // drawings, transforms or clips; list items only go into lists and lists only take
            // list items. Pages and cells take page-level content unless they are also Floating.
            // Rows only take children that come from a row. A floating parent takes one only while
            // it has fewer than two children. Anything else is rejected.
            private boolean checkCompatibility(IContentElement parent,
                                               IContentElement child) {
                if (!(parent instanceof ICompoundContentElement))
                    return false;
                if (child instanceof IDrawingElement)
                    return parent instanceof Drawing
                            || parent instanceof DrawingTransform
                            || parent instanceof DrawingClip;

                if (!(child instanceof ListItem) && !(parent instanceof List))

                    if (parent instanceof Page || parent instanceof Cell)
                        return !(parent instanceof Floating)
                                && isValidPageChild(child);
                    else if (parent instanceof Row)
                        return child.getContentParent() instanceof Row;
                    else if (parent instanceof Floating)
                        return ((Floating) parent).getChildCount() < 2;
                    else
                        return false;
                else
                    return child instanceof ListItem && parent instanceof List;
            }

            // Block-level kinds of element that a page or cell may hold.
            private boolean isValidPageChild(IContentElement child) {
                return child instanceof Page || child instanceof Paragraph
                        || child instanceof DisplayedMath
                        || child instanceof Table || child instanceof Drawing
                        || child instanceof Floating || child instanceof List
                        || child instanceof DescriptionList;
            }
        }) {

            // The tree is sized to the viewport width, so it never scrolls sideways.
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }

            // While a document change handler is running, layout and repaint are deferred to the
            // timer instead of being done at once.
            @Override
            public void treeDidChange() {
                if (modelChanging)
                    updateTreeTimer.restart();
                else
                    super.treeDidChange();
            }
        }), BorderLayout.CENTER);


        // Lets a drag carry every selected node, not only the one under the cursor.
        tree.setMultiSelectionDragEnabled(true);
        // Each node is drawn as its own paragraph and icon; values that are not browser nodes get
        // an empty paragraph and no icon.
        tree.setCellRenderer(new RichFieldTreeRenderer() {

            @Override
            protected Icon getCellIcon(Object value) {
                return value instanceof ModelBrowserTreeNodeBase ? ((ModelBrowserTreeNodeBase) value).getIcon()
                        : null;
            }

            @Override
            protected Paragraph getCellParagraph(Object value) {
                return value instanceof ModelBrowserTreeNodeBase ? ((ModelBrowserTreeNodeBase) value).getParagraph()
                        : Paragraph.createEmptyParagraph();
            }
        });
        tree.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    TreePath[] paths = tree.getSelectionPaths();
                    if (paths == null)
                        return;
                    // Walks the selection from the last path to the first; proxy nodes have no
                    // element here and are skipped.
                    for (int i = paths.length - 1; i >= 0; i--) {
                        ModelBrowserTreeNodeBase node = (ModelBrowserTreeNodeBase) paths[i]
                                .getLastPathComponent();
                        if (node instanceof ModelBrowserTreeNode)
                            removeModel(((ModelBrowserTreeNode) node)
                                    .getElement());
                    }

                }
            }

            // Detaches the element from its parent and updates the parent's padding; the parent is
            // left in place even if it becomes empty.
            private void removeModel(IContentElement element) {
                ICompoundContentElement parent = element
                        .getContentParent();
                parent.removeChild(element);
                CompoundContentElement.updateVerticalPadding(parent, true);
            }
        });
        tree.addMouseListener(new MouseAdapter() {

            // On a double-click the element may handle the click itself with the view; if it does
            // not, listeners are told with focus requested. The event is consumed either way.
            public void mouseClicked(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() > 1 && path != null) {

                    Object node = path.getLastPathComponent();
                    if (node instanceof ModelBrowserTreeNode) {
                        IContentElement element = ((ModelBrowserTreeNode) node)
                                .getElement();
                        if (!element.handleTreeViewProperties(view))
                            fireModelSelected(element, true);
                        e.consume();
                    }
                }
            }
        });
        // Turns a tree selection into a selected element and, for element nodes, notifies
        // listeners. selectionUpdateEnabled is off meanwhile, so the caret change that the view
        // makes in response does not reselect a node. Only the lead path is used.
        tree.getSelectionModel().addTreeSelectionListener(
                new TreeSelectionListener() {

                    public void valueChanged(TreeSelectionEvent e) {
                        TreePath path = tree.getSelectionPath();
                        if (path != null) {
                            selectionUpdateEnabled = false;
                            ModelBrowserTreeNodeBase node = (ModelBrowserTreeNodeBase) path
                                    .getLastPathComponent();
                            selectedElementId = node.getId();
                            selectedElement = node.getElement();
                            if (node instanceof ModelBrowserTreeNode) {
                                selectedElement = ((ModelBrowserTreeNode) node)
                                        .getElement();
                                fireModelSelected(selectedElement, false);
                            }
                            selectionUpdateEnabled = true;
                        }
                    }
                });

        // With no explicit type, the type stored by disposed() is used; any failure, such as no
        // stored value or an unknown name, falls back to PARAGRAPHS.
        if (type == null)
            try {
                type = ModelBrowserType.valueOf(OptionsCache.get(this.getClass(), "type"));
            } catch (Throwable e1) {
                type = ModelBrowserType.PARAGRAPHS;
            }
        // setType also builds the first model and syncs it with the caret.
        setType(type);
    }

    /**
     * Three view-type buttons; the null slot keeps array positions aligned with type ordinals and
     * is left out of the toolbar.
     */
    private void initToolbar() {
        toolbar = new SimpleToolbar();
        buttons = new JButton[]{
                        new MyButton(new MyAbstractAction(ResourceManager.getIcon(
                                "section.png", Document.class),
                                "Table of Contents View") {

                            public void actionPerformed(ActionEvent e) {
                                setType(ModelBrowserType.TOC);
                            }
                        }),
                        new MyButton(new MyAbstractAction(ResourceManager.getIcon(
                                "paragraph.png", Document.class),
                                "Paragraph Level View") {

                            public void actionPerformed(ActionEvent e) {
                                setType(ModelBrowserType.PARAGRAPHS);
                            }
                        }),
                        null,
                        new MyButton(new MyAbstractAction(ResourceManager.getIcon(
                                "word.png", Document.class),
                                "All Objects Level View") {

                            public void actionPerformed(ActionEvent e) {
                                setType(ModelBrowserType.LEAVES);
                            }
                        })};
        for (JButton button : buttons)
            if (button != null)
                toolbar.add(button);
        add(toolbar, BorderLayout.PAGE_START);
    }
    private SimpleToolbar toolbar;

    /**
     * Moves the toolbar highlight from the old type to the new one, rebuilds the model for the new
     * type and reselects the caret's node in it.
     */
    public void setType(ModelBrowserType type) {
        if (buttons != null && buttons[this.type.ordinal()] != null)
            buttons[this.type.ordinal()].setSelected(false);
        this.type = type;
        if (buttons != null && buttons[this.type.ordinal()] != null)
            buttons[this.type.ordinal()].setSelected(true);
        createModel();
        updateNodeByCaret();
    }

    /**
     * Listeners are taken off the previous view before the new one is attached, so a replaced view
     * no longer drives this panel. Passing null detaches it and clears the document.
     */
    public void setView(RichView view) {
        if (this.view != null) {
            this.view.removeNewDocumentListener(newDocumentListener);
            this.view.removeActiveElementsChangeListener(caretListener);
        }
        this.view = view;
        if (this.view != null) {
            this.view.addNewDocumentListener(newDocumentListener);
            this.view.addActiveElementsChangeListener(caretListener);
        }
        setDocument(view != null ? view.getDocument() : null);
    }

    /**
     * Moves the change listener from the old document to the new one and rebuilds the model; null
     * leaves an empty tree.
     */
    public void setDocument(Document document) {
        if (this.document != null)
            this.document.removeChangeListener(documentChangeListener);
        this.document = document;
        createModel();
        if (this.document != null)
            this.document.addChangeListener(documentChangeListener);
    }
    private boolean modelChanging;

    /**
     * Creates tree model from the document
     */
    private void createModel() {
        // External elements are shown only in TARGETS mode when the document has an externals
        // index. The root is then a proxy node standing for the whole document; otherwise it is a
        // node for the root section built for the current type.
        final boolean includeExternals = type == ModelBrowserType.TARGETS
                && document != null && document.getExternals() != null
                && document.getExternals().getElementProxyIndex() != null;
        if (document != null)
            model = new TreeModelBase<ModelBrowserTreeNodeBase>(includeExternals ? new ModelBrowserTreeNodeProxy(
                    document) : new ModelBrowserTreeNode(document
                    .getRootSection(), type));
        else
            model = null;
        // The model is installed on the AWT thread. The Runnable reads the model field when it
        // runs, so it installs whatever model is current at that moment.
        MySwingUtils.invokeInAwt(new Runnable() {

            public void run() {

                tree.setModel(model);
                // An explicit setting from setTreeRootVisible wins; otherwise the root is shown
                // only for the plain model, and the proxy root is hidden with root handles shown.
                if (rootVisible != null) {
                    tree.setRootVisible(rootVisible);
                    tree.setShowsRootHandles(!rootVisible);
                } else {
                    tree.setRootVisible(!includeExternals);
                    tree.setShowsRootHandles(includeExternals);
                }
            }
        });
    }

    public void addModelSelectionListener(ModelBrowserSelectionListener listener) {
        listeners.add(listener);
    }

    public void removeModelSelectionListener(
            ModelBrowserSelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Does nothing while firing is suppressed or no view is attached. With focus, a drawing
     * element is also selected in the view, and the view always scrolls to the element.
     */
    private void fireModelSelected(IContentElement model, boolean focus) {
        if (fireModelSelectedEnabled && view != null) {
            for (ModelBrowserSelectionListener listener : listeners)
                listener.modelSelected(model, focus);
            // If it is a drawing element, select it
            if (focus && model instanceof IDrawingElement) {
                view.setSelectedElements(view.locateView(model));
            }
            view.ensureVisible(model, focus);
        }

    }

    public JTree getTree() {
        return tree;
    }
    /**
     * Each handler sets modelChanging so that tree changes made inside it defer repaints to the
     * timer; the finally block clears the flag on early returns too.
     */
    private IDocumentChangeListener documentChangeListener = new DocumentChangeAdapter() {

        @Override
        public void contentChanged(IContentElement element) {
            try {
                modelChanging = true;
                // locateNode may return the nearest shown ancestor, in which case that ancestor is
                // repainted.
                ModelBrowserTreeNodeBase node = locateNode(element);
                if (node != null)
                    model.fireNodeChanged(node);
            } finally {
                modelChanging = false;
            }
        }

        // True if at least one child is shown in this browser type; changes that involve only
        // hidden kinds are ignored.
        private boolean isBrowserObject(ModelBrowserType type,
                                        IContentElement[] children) {
            for (IContentElement c : children)
                if (type.isBrowserObject(c))
                    return true;
            return false;
        }

        @Override
        public void childrenAdded(ICompoundContentElement parent, int[] indexes,
                                  IContentElement[] children) {
            try {
                modelChanging = true;
                if (!isBrowserObject(type, children))
                    return;
                // locateNode falls back to an ancestor when parent has no node, so the element
                // check rejects that case; nodes not yet initialized are also skipped. Otherwise
                // the node brings its children in line with the document.
                ModelBrowserTreeNode node = (ModelBrowserTreeNode) locateNode(parent);
                if (node == null || node.getElement() != parent
                        || !node.isInitialized())
                    return;// check it's really a parenting node
                node.addMissingChildren(model);
            } finally {
                modelChanging = false;
            }

        }

        @Override
        public void childAdded(ICompoundContentElement parent, int index,
                               IContentElement child) {
            try {
                modelChanging = true;
                if (!type.isBrowserObject(child))
                    return;
                // Same guard as the bulk handler: only a node that is exactly the parent and
                // already initialized is updated.
                ModelBrowserTreeNode node = (ModelBrowserTreeNode) locateNode(parent);
                if (node == null || node.getElement() != parent
                        || !node.isInitialized())
                    return;// check it's really a parenting node
                node.addMissingChildren(model);
            } finally {
                modelChanging = false;
            }
        }

        @Override
        public void childrenRemoved(ICompoundContentElement parent,
                                    int[] indexes, IContentElement[] children) {
            try {
                modelChanging = true;
                if (!isBrowserObject(type, children))
                    return;
                // Drops nodes whose elements are no longer children of parent.
                ModelBrowserTreeNode node = (ModelBrowserTreeNode) locateNode(parent);
                if (node == null || node.getElement() != parent
                        || !node.isInitialized())
                    return;// check it's really a parenting node
                node.removeExtraChildren(model);
            } finally {
                modelChanging = false;
            }

        }

        @Override
        public void childRemoved(ICompoundContentElement parent, int index,
                                 IContentElement child) {
            try {
                modelChanging = true;
                if (!type.isBrowserObject(child))
                    return;
                // Same guard as the bulk handler: only a node that is exactly the parent and
                // already initialized is updated.
                ModelBrowserTreeNode node = (ModelBrowserTreeNode) locateNode(parent);
                if (node == null || node.getElement() != parent
                        || !node.isInitialized())
                    return;// check it's really a parenting node
                node.removeExtraChildren(model);
            } finally {
                modelChanging = false;
            }

        }

        @Override
        public void childMoved(ICompoundContentElement oldParent,
                               int oldIndex, ICompoundContentElement newParent, int newIndex,
                               IContentElement child) {
            try {
                modelChanging = true;
                if (!type.isBrowserObject(child))
                    return;
                // Both parents are looked up as nodes; when they differ, the move is handled as a
                // removal followed by an addition.
                ModelBrowserTreeNode oldNode = (ModelBrowserTreeNode) locateNode(oldParent);
                ModelBrowserTreeNode newNode = (ModelBrowserTreeNode) locateNode(newParent);
                if (oldNode != newNode) {// different parent nodes: update each
                    childRemoved(oldParent, oldIndex, child);
                    childAdded(newParent, newIndex, child);
                } else {
                    // Within one node, its children list is cleared and a structure change is
                    // reported so the tree queries them again.
                    newNode.children = null;
                    model.fireNodeStructureChanged(newNode);
                }
            } finally {
                modelChanging = false;
            }
        }
    };
    private Document document;
    private TreeModelBase<ModelBrowserTreeNodeBase> model;
    /**
     * Null means the root visibility is chosen automatically in createModel.
     */
    private Boolean rootVisible;

    /**
     * Selects and scrolls to the node for model, or its nearest shown ancestor; null or no match
     * clears the selection. Firing is off so listeners are not told.
     */
    public void selectNode(IContentElement model) {
        fireModelSelectedEnabled = false;
        ModelBrowserTreeNodeBase node = null;
        if (model != null)
            node = locateNode(model);
        if (node == null)
            tree.setSelectionPaths(new TreePath[0]);
        else
            TreeUtils.scrollToAndSelect(tree, node);
        fireModelSelectedEnabled = true;
    }

    /**
     * Elements without any matching node are dropped; several elements may map to the same
     * ancestor node.
     */
    public void selectNodes(IContentElement[] models) {
        fireModelSelectedEnabled = false;
        ArrayList<ModelBrowserTreeNodeBase> nodes = new ArrayList<ModelBrowserTreeNodeBase>();
        for (IContentElement e : models) {
            ModelBrowserTreeNodeBase node = locateNode(e);
            if (node != null)
                nodes.add(node);
        }
        TreeUtils.scrollToAndSelect(tree, true, nodes
                .toArray(new ModelBrowserTreeNodeBase[nodes.size()]));
        fireModelSelectedEnabled = true;
    }

    /**
     * Finds the node for element by walking up to the child of the document, which maps to the
     * root node, then down again through each level's children. When a level has no node for the
     * element, that level's parent node is returned, so the result is the deepest shown ancestor.
     * For example, an element whose parent's node has no matching child yields the parent's node.
     */
    private ModelBrowserTreeNodeBase locateNode(IContentElement element) {
        if (element == null)
            return null;
        if (element.getContentParent() instanceof Document)
            return getRootNode();

        ModelBrowserTreeNodeBase parentNode = locateNode(element
                .getContentParent());
        if (parentNode == null)
            return null;
        for (ModelBrowserTreeNodeBase child : parentNode.getChildren())
            if (corresponds(element, child))
                return child;
        return parentNode;// element itself not found (removed or hidden): return its parent's node
    }

    /**
     * Element nodes match by identity; proxy nodes match by element id, so elements without an id
     * never match a proxy.
     */
    private boolean corresponds(IContentElement element,
                                ModelBrowserTreeNodeBase child) {
        if (child instanceof ModelBrowserTreeNode
                && ((ModelBrowserTreeNode) child).getElement() == element)
            return true;
        else if (child instanceof ModelBrowserTreeNodeProxy
                && element.hasID()
                && element.getID().equals(
                ((ModelBrowserTreeNodeProxy) child).getId()))
            return true;
        return false;
    }

    /**
     * In externals mode, finds the document's own section in the table of contents by the document
     * id and maps it to a tree node.
     */
    private ModelBrowserTreeNodeBase getExternalRootNode() {
        SectionProxy sec = document.getToc().locateNode(document.getID());
        return getExternalRootNode(sec);
    }

    /**
     * Recurses up to the table-of-contents root, which is the tree root, then walks back down
     * matching each section id against child node ids.
     */
    private ModelBrowserTreeNodeBase getExternalRootNode(SectionProxy sec) {
        if (sec == document.getToc()) // if we're in root - return the master
            // root node of the tree
            return (ModelBrowserTreeNodeBase) tree.getModel().getRoot();
        else {
            ModelBrowserTreeNodeBase parentNode = getExternalRootNode(sec
                    .getParent());
            for (ModelBrowserTreeNodeBase child : parentNode.getChildren())
                if (child.getId().equals(sec.getID()))
                    return child;
        }
        return null;// no child node matches the section
    }

    /**
     * Returns the node that stands for this document's root content: the tree root for a plain
     * model, or the document's section node inside an externals tree; null when no model is set.
     */
    public ModelBrowserTreeNodeBase getRootNode() {
        if (tree.getModel() == null)
            return null;
        ModelBrowserTreeNodeBase root = (ModelBrowserTreeNodeBase) tree
                .getModel().getRoot();
        if (root instanceof ModelBrowserTreeNode)
            return root;
        else
            return getExternalRootNode();
    }

    /**
     * @return the selectedElementId
     */
    public String getSelectedElementId() {
        return selectedElementId;
    }

    /**
     * @return the selectedElement
     */
    public IContentElement getSelectedElement() {
        return selectedElement;
    }

    /**
     * Detaches from the view and document, and stores the current type so init can restore it next
     * time.
     */
    public void disposed() {
        setView(null);
        OptionsCache.put(this.getClass(), "type", type.toString());
    }

    /**
     * The flag is passed on to the tree and the toolbar, which the panel's own setEnabled does not
     * reach.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tree.setEnabled(enabled);
        if (toolbar != null)
            toolbar.setEnabled(enabled);
    }

    /**
     * Only stored here; it takes effect the next time the model is created, through setType,
     * setDocument or setView.
     */
    public void setTreeRootVisible(boolean visible) {
        this.rootVisible = visible;
    }
}
