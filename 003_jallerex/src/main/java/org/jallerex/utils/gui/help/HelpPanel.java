/*
 * Shows a help browser: a tabbed side pane with a section tree, a filterable term index and a
 * full-text search list, next to a read-only RichView that shows one section document at a time.
 * Every resource comes through one IInputStreamFactory: the section tree, the user index, an
 * optional style.xml, one "<id>.xml" document per file section, and "fulltext.idx". Tree
 * selection, hyperlinks, index targets and search hits all end in the private
 * navigate(SectionProxy, String, boolean). That method loads a document only when its id differs
 * from the shown one, can select the matching tree node, and scrolls to an inner element. Search
 * results get their snippet paragraphs from a low-priority background thread that waits on a lock
 * condition, and hands repaints to the event thread. On disposal the panel saves the selected tab,
 * closes the search engine, deletes its temporary index copy and wakes the thread so it can see
 * the disposed flag.
 */
package org.jallerex.utils.gui.help;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.HyperlinkNavigatedAdapter;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.docStructure.SectionProxyTreeCellRenderer;
import org.jallerex.richDoc.docStructure.SectionProxyTreeModelBase;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ElementProxy;
import org.jallerex.richDoc.model.HorizontalRule;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IIndexEntryTarget;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.UserIndex;
import org.jallerex.richDoc.search.DocumentInfo;
import org.jallerex.richDoc.search.SearchEngine;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.MutableStyles;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.swing.RichViewListRenderer;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.concurrent.GaugeTimer;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.LowPriorityThread;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.ResourceManagerOld;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.DisposeListener;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.PersistentLayoutPanel;
import org.jallerex.utils.swing.SimpleDocumentAdapter;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.swing.WrapList;

public class HelpPanel extends PersistentLayoutPanel implements DisposeListener {

    /**
     * Base of the rows in the index list. getComponents gives the path of terms from the top level
     * down to this row's term, and toString joins the parsed text of each level with "|".
     */
    public abstract static class IndexListItem {

        /**
         * The renderer shows only the last element and uses the array length for indentation, so
         * the array must hold at least one element.
         */
        protected abstract String[] getComponents();

        public String toString() {
            return StringUtils.join(CollectionUtils.transform(
                    getComponents(), new CollectionUtils.Transformer<String, String>() {
                        public String transform(String value) {
                            return Paragraph.fromMarkup(value).toString();
                        }
                    }), "|");
        }
    }

    /**
     * Synthetic parent row that createIndexEntryModel inserts above deeper entries. It has no
     * IndexEntry, so selecting it gives an empty target list, and it is drawn in italics.
     */
    public static class IndexListAuxItem extends IndexListItem {
        private String[] components;


        public IndexListAuxItem(String[] components) {
            this.components = components;
        }


        public String[] getComponents() {
            return components;
        }
    }

    /**
     * One row for one of the component paths of an IndexEntry. An entry with several paths gives
     * several rows that share the entry and differ in index.
     */
    public static class IndexListEntryItem extends IndexListItem {
        private IndexEntry entry;
        private int index;


        public IndexListEntryItem(IndexEntry entry, int index) {
            this.entry = entry;
            this.index = index;
        }


        public String[] getComponents() {
            return entry.getComponents()[index];
        }
    }

    /**
     * Source of every help resource. It is read at construction, at each section load, on the
     * first search and by the background thread.
     */
    private IInputStreamFactory factory;
    private JTabbedPane tabs;
    private JTree tree;
    private RichView view;
    /**
     * Root of the section tree. It resolves file ids in navigate and gives section titles to the
     * index target renderer.
     */
    private SectionProxy toc;
    private JList indexList;
    /**
     * May be null, which createIndexEntryModel tolerates by producing an empty list.
     */
    private UserIndex index;
    private WrapList indexTargetsList;
    private MyTextField indexField;


    /**
     * init must run before setLayoutInfo, because init creates the tabs and view that the layout
     * info refers to. A null display id selects the first tree row.
     */
    public HelpPanel(IInputStreamFactory factory) {
        super(new BorderLayout());
        this.factory = factory;
        init(null);
        setLayoutInfo(getClass());
    }

    public HelpPanel(Class<?> clazz) {
        this(clazz, null);
    }

    /**
     * A non-null displayID picks the first section through navigate(String) instead of selecting
     * row 0.
     */
    public HelpPanel(Class<?> clazz, String displayID) {
        // The help is read from the code base of clazz, the folder or archive it is loaded from.
        super(new BorderLayout());
        this.factory = ResourceManagerOld.getFactory(clazz);
        init(displayID);
        setLayoutInfo(clazz);
    }

    /**
     * Registers the two persistent areas under the keys "tabs" and "view", keyed by clazz, with
     * default sizes of 300x500 and 600x500.
     */
    private void setLayoutInfo(Class<?> clazz) {
        setLayoutInfo(clazz, new MyDialog.LayoutInfo[] {
            new MyDialog.LayoutInfo(tabs, "tabs", new Dimension(300, 500)),
            new MyDialog.LayoutInfo(view, "view", new Dimension(600, 500)),
        });
    }

    /**
     * The index must be loaded before createIndexPanel runs, because initIndexList builds its
     * model from it. Any IOException while loading the resources is rethrown unchecked, so
     * construction fails.
     */
    private void init(String displayID) {
        add(new MySplitPane(JSplitPane.HORIZONTAL_SPLIT,
                tabs = new JTabbedPane(),
                new JScrollPane(view = new RichView())),
                BorderLayout.CENTER);

        InputStream style = null;
        // Base style chain from this class and RichView. A local style.xml, when the factory has
        // one, is put at the front.
        StyleFileChain chain = new StyleFileChain(getClass(), RichView.class);
        try {
            toc = SectionProxy.load(factory);
            index = UserIndex.load(factory);
            // The inner finally hands the style stream back to the factory even when
            // StyleFile.loadFile throws.
            try {
                if (factory.hasInputStream("style.xml")) {
                    style = factory.getInputStream("style.xml");
                    if (style != null) {
                        StyleFile file = StyleFile.loadFile(style, "local");
                        if (file != null) {
                            chain.addFirst(file);
                        }
                    }
                }
            } finally {
                if (style != null) {
                    factory.closeStream(style);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The saved tab index is restored only after all three tabs exist.
        tabs.addTab("Content", new JScrollPane(tree = new JTree()));
        tabs.addTab("Index", createIndexPanel());
        tabs.addTab("Search", createSearchPanel());
        OptionsCache.restoreTabIndex(getClass(), "tab", tabs);
        tree.setModel(new SectionProxyTreeModelBase(toc));
        // Ctrl+Shift+C copies the id of the selected tree node to the system clipboard. The key is
        // consumed even when nothing is selected.
        tree.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_C
                        && e.isControlDown() && e.isShiftDown()) {
                    TreePath path = tree.getSelectionPath();
                    if (path != null) {
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(
                                ((HelpNode) path.getLastPathComponent()).getId()), null);
                    }
                    e.consume();
                }
            }
        });
        view.setStyles(chain);
        // Expanding row 0 makes the root's children visible at start.
        tree.expandRow(0);
        tree.setCellRenderer(new SectionProxyTreeCellRenderer(false));
        // Each tree selection change loads the node's file and scrolls to the node. IOException is
        // rethrown unchecked because the listener cannot throw it.
        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                try {
                    treeSelectionChanged();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        view.setEditable(false);
        // Links inside the shown document navigate by the target proxy's outer id and element id,
        // and select the matching tree node.
        view.addHyperlinkNavigatedListener(new HyperlinkNavigatedAdapter() {

            @Override
            public void hyperlinkNavigated(RichView view, Object object) {
                HelpPanel.this.hyperlinkNavigated(object);
            }
        });
        // The first selection is made last, so the selection listener and view styles are already
        // in place when it triggers the first document load.
        if (displayID == null) {
            tree.setSelectionRow(0);
        } else {
            navigate(displayID);
        }
    }

    /**
     * Looks up the id from the model root. An unknown id is ignored. A found node is selected, and
     * the tree listener then loads it.
     */
    public void navigate(String displayID) {
        SectionProxy displayNode = ((SectionProxy) tree.getModel().getRoot()).locateNode(displayID);
        if (displayNode != null) {
            TreeUtils.scrollToAndSelect(tree, displayNode);
        }
    }

    /**
     * The navigated object must be an ElementProxy: its outer id names the file section and its ID
     * the element inside it.
     */
    private void hyperlinkNavigated(Object object) {
        ElementProxy proxy = (ElementProxy) object;
        navigate(proxy.getOuterId(), proxy.getID(), true);
    }

    /**
     * Exit condition of the search details thread's loop.
     */
    protected boolean disposed;

    /**
     * The flag is set before the thread is signalled, so the woken thread sees it at its next loop
     * check. The engine is closed before its index file is deleted.
     */
    public void disposed() {
        OptionsCache.saveTabIndex(getClass(), "tab", tabs);
        if (engine != null) {
            engine.close();
        }
        indexFile.delete();
        disposed = true;
        notifySearchThread();
        super.disposed();
    }

    /**
     * Text field on top. Below it, a vertical split with matching terms above and the targets of
     * the selected term below. Resize weight 0.8 gives the term list 80 percent of any extra
     * height.
     */
    private JPanel createIndexPanel() {
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.add(indexField = new MyTextField(), BorderLayout.PAGE_START);
        MySplitPane split = new MySplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(indexList = new WrapList()),
                new JScrollPane(indexTargetsList = new WrapList()));
        // Both lists must exist before these run, because the listeners and renderers
        // cross-reference them.
        initIndexList();
        initIndexField();
        initIndexTargetsList();
        split.setResizeWeight(0.8);
        panel.add(split, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Every edit rebuilds the term list. The Down arrow moves focus into the list and selects row
     * 0 if nothing is selected and the list is not empty.
     */
    private void initIndexField() {
        indexField.getDocument().addDocumentListener(new SimpleDocumentAdapter() {

            public void update(DocumentEvent e) {
                indexFieldValueChanged();
            }
        });
        indexField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    indexList.requestFocus();
                    if (indexList.getSelectedValue() == null &&
                            indexList.getModel().getSize() > 0) {
                        indexList.setSelectedIndex(0);
                    }
                    e.consume();
                }
            }
        });
    }

    protected void indexFieldValueChanged() {
        indexList.setModel(createIndexEntryModel());
    }

    private void initIndexTargetsList() {
        // Each target is drawn as a bold section title, then its fragment, then a horizontal rule.
        indexTargetsList.setCellRenderer(new RichViewListRenderer<IIndexEntryTarget>() {

            protected void updateDocument(IIndexEntryTarget value, int index) {
                Paragraph para = Paragraph.fromMarkup(value.getFragment());
                Paragraph title = Paragraph.fromMarkup(value.getSectionTitle(toc));
                title.setCustomStyleValue(new StyleValue("bold", true));
                rootSection.addChild(title);
                rootSection.addChild(para);
                rootSection.addChild(new HorizontalRule());
            }

            protected int getViewportWidth() {
                return indexList.getWidth();
            }
        });
        // Selecting a target navigates to its outer section and element, and selects the section
        // in the tree.
        indexTargetsList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                selectedIndexTargetChanged();
            }
        });
    }

    protected void selectedIndexTargetChanged() {
        if (indexTargetsList.getSelectedValue() instanceof IIndexEntryTarget) {
            IIndexEntryTarget target = (IIndexEntryTarget) indexTargetsList.getSelectedValue();
            navigate(target.getOuterSectionID(), target.getID(), true);
        }
    }

    /**
     * The term list is built once here from the still-empty field, so it starts with every entry.
     */
    private void initIndexList() {
        indexList.setModel(createIndexEntryModel());
        indexList.setCellRenderer(new RichViewListRenderer<IndexListItem>() {

            // Only the deepest term is drawn, indented 0.8 per parent level: three components give
            // marginLeft 0.8 * 2 = 1.6.
            protected void updateDocument(IndexListItem value, int index) {
                String[] comps = value.getComponents();
                // The cached paragraph is cloned because it is shared through markupCache and also
                // used for sorting, while the style values set below would change it.
                Paragraph para = CloneContext.clone(fromMarkup(comps[comps.length - 1]));
                para.setCustomStyleValue(new StyleValue("marginTop", 0));
                para.setCustomStyleValue(new StyleValue("marginBottom", 0));
                para.setCustomStyleValue(new StyleValue("marginLeft", 0.8f * (comps.length - 1)));
                if (value instanceof IndexListAuxItem) {
                    para.setCustomStyleValue(new StyleValue("italic", true));
                }
                rootSection.addChild(para);
            }

            protected int getViewportWidth() {
                return indexList.getWidth();
            }
        });
        indexList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                selectedIndexEntryChanged();
            }
        });
        // A left double click or Enter selects the first target, and the target selection listener
        // then navigates to it.
        indexList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1 && e.getButton() == MouseEvent.BUTTON1) {
                    maybeNavigateFirstIndexTarget();
                }
            }
        });
        indexList.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    maybeNavigateFirstIndexTarget();
                }
            }
        });
    }

    private void maybeNavigateFirstIndexTarget() {
        if (indexTargetsList.getModel().getSize() > 0) {
            indexTargetsList.setSelectedIndex(0);
        }
    }

    /**
     * Rebuilds the targets list for the selected row. Auxiliary rows or no selection leave it
     * empty.
     */
    protected void selectedIndexEntryChanged() {
        ArrayList<IIndexEntryTarget> list = new ArrayList<IIndexEntryTarget>();
        if (indexList.getSelectedValue() instanceof IndexListEntryItem) {
            IndexEntry entry = ((IndexListEntryItem) indexList.getSelectedValue()).entry;
            list.addAll(Arrays.asList(entry.getTargets()));
        }
        indexTargetsList.setModel(new ListListModel(list));
    }

    /**
     * Parsed paragraphs keyed by their markup, so sorting and filtering parse each string once.
     * Entries are never removed, and callers that change a paragraph must clone it first.
     */
    private Hashtable<String, Paragraph> markupCache = new Hashtable<String, Paragraph>();
    private MyTextField searchField;
    private WrapList searchList;
    /**
     * Unique path under the temp directory where fulltext.idx is copied on the first search.
     * disposed() deletes it.
     */
    private File indexFile = new File(IOUtils.getTempDir() + "/jallerex/search/" +
            StringUtils.createUniqueToken());
    private SearchEngine engine;
    /**
     * Current search results, replaced by each doSearch and read by the background thread and the
     * renderer.
     */
    private List<SearchHit> hits;


    /**
     * With empty trimmed field text every entry passes. Otherwise an entry passes if any of its
     * terms contains the text, and each component path of a passing entry becomes one row.
     */
    private ListListModel<IndexListItem> createIndexEntryModel() {
        String fieldText = indexField.getText().trim();
        ArrayList<IndexListItem> list = new ArrayList<IndexListItem>();
        if (index != null) {
            for (IndexEntry entry : index) {
                if (fieldText.length() == 0 || matches(entry, fieldText)) {
                    for (int i = 0; i < entry.getComponents().length; i++) {
                        list.add(new IndexListEntryItem(entry, i));
                    }
                }
            }
        }
        // Compares level by level, ignoring case, on parsed paragraphs. A path that is a prefix of
        // another sorts first: for ["fruit"] against ["fruit", "apple"], level 0 is equal and
        // level 1 is missing on the left, so the result is -1.
        Collections.sort(list, new Comparator<IndexListItem>() {

            public int compare(IndexListItem o1, IndexListItem o2) {
                Paragraph[] p1 = fromMarkup(o1.getComponents());
                Paragraph[] p2 = fromMarkup(o2.getComponents());
                for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
                    if (i >= p1.length) {
                        return -1;
                    } else if (i >= p2.length) {
                        return 1;
                    } else {
                        int c = p1[i].compareToIgnoreCase(p2[i]);
                        if (c != 0) {
                            return c;
                        }
                    }
                }
                return 0;
            }
        });
        // insert auxiliary parent items for component levels not shared with the previous entry
        IndexListItem prev = null;
        ListIterator<IndexListItem> it = list.listIterator();
        while (it.hasNext()) {
            // The cast holds because only entry items exist before this loop. Auxiliary items are
            // added behind the cursor, so next() never returns them.
            IndexListEntryItem entry = (IndexListEntryItem) it.next();
            String[] comps = entry.getComponents();
            if (comps.length > 1) {
                // Stepping back puts the cursor before the current entry, so it.add inserts the
                // auxiliary items in front of it in level order. The it.next() below steps over
                // the entry again.
                it.previous();
                String[] prevComps = prev != null ? prev.getComponents() : null;
                // Only the parent levels 0 to length-2 get auxiliary items, and only where the
                // previous entry lacks that level or differs there or at a shallower level
                // ignoring case. Example: after
                // ["fruit", "apple"], the entry ["fruit", "pear", "green"] gets one auxiliary item
                // ["fruit", "pear"].
                boolean differs = prevComps == null;
                for (int i = 0; i < comps.length - 1; i++) {
                    if (differs || prevComps.length <= i ||
                            fromMarkup(prevComps[i]).compareToIgnoreCase(
                                fromMarkup(comps[i])) != 0) {
                        differs = true;
                        it.add(new IndexListAuxItem(
                                ArrayUtils.subArray(comps, 0, i + 1)));
                    }
                }
                it.next();
            }
            // prev is always an entry item, never an auxiliary one. So a first entry ["fruit",
            // "apple"] with no prev gets one auxiliary item ["fruit"].
            prev = entry;
        }
        return new ListListModel(list);
    }

    /**
     * Tests every term of every path as parsed text with StringNC.contains. One matching level
     * keeps the whole entry, so "apple" also keeps the row ["fruit"] of an entry that has one.
     */
    private boolean matches(IndexEntry entry, String fieldText) {
        for (String[] components : entry.getComponents()) {
            for (String component : components) {
                if (new StringNC(fromMarkup(component).toString()).contains(fieldText)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses each string through the shared markup cache, so the returned paragraphs must not be
     * changed without cloning.
     */
    public Paragraph[] fromMarkup(String[] markup) {
        return CollectionUtils.transformArray(markup, new CollectionUtils.Transformer<String, Paragraph>() {

            public Paragraph transform(String value) {
                return fromMarkup(value);
            }
        }, Paragraph.class);
    }

    /**
     * One-column grid: search field, right-aligned Search button, then the result list taking all
     * the remaining height. Both Enter in the field and the button run doSearch.
     */
    private JPanel createSearchPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GBContext c = new GBContext(1);
        c.setWeightX(1.0);
        panel.add(searchField = new MyTextField(), c.fillH().next());
        panel.add(new LowButton(new AbstractAction("Search") {

            public void actionPerformed(ActionEvent e) {
                doSearch();
            }
        }), c.alignRight().insets(new Insets(2, 0, 2, 0)).next());
        panel.add(new JScrollPane(searchList = new WrapList()), c.fillBoth().weighty(1).next());
        searchField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    doSearch();
                }
            }
        });
        initSearchList();
        return panel;
    }

    /**
     * The index file is copied from the factory only when no file exists at the temp path yet, so
     * later searches reuse it. Each search opens a fresh engine on the lowercased query and closes
     * the previous one. Hits start without paragraphs, and the signal at the end makes the
     * background thread build them.
     */
    protected void doSearch() {
        try {
            if (!indexFile.isFile()) {
                IOUtils.mkdirs(indexFile);
                IOUtils.copyStream(indexFile, factory, "fulltext.idx");
            }
            // The detail thread is started lazily, on the first search, and only if it is not
            // running.
            if (!searchDetailsThread.isAlive()) {
                searchDetailsThread.start();
            }
            if (engine != null) {
                engine.close();
            }
            engine = new SearchEngine(indexFile);
            hits = CollectionUtils.createList(CollectionUtils.transform(engine.searchPhrases(
                searchField.getText().toLowerCase()),
                new CollectionUtils.Transformer<Integer, SearchHit>() {

                    public SearchHit transform(Integer value) {
                        try {
                            return new SearchHit(engine, value);
                        } catch (IOException e) {
                            throw Exceptions.wrap(e);
                        }
                    }
                }));
            searchList.setModel(new ListListModel(hits));
            notifySearchThread();
        } catch (IOException ex) {
            ProgressDialog.reportException(this, ex);
        }
    }

    /**
     * A result document. info is fixed at construction, and paragraphs stays null until the
     * background thread builds the snippets.
     */
    private static class SearchHit {
        private DocumentInfo info;
        private Paragraph[] paragraphs;


        public SearchHit(SearchEngine engine, int value) throws IOException {
            this.info = engine.getDocumentInfo(value);
        }
    }

    /**
     * Lock and condition through which the renderer, doSearch and disposed() wake the search
     * details thread.
     */
    private ReentrantLock searchLock = new ReentrantLock();
    private Condition hasJob = searchLock.newCondition();

    private void notifySearchThread() {
        Concurrents.signal(hasJob, searchLock);
    }

    /**
     * Each pass waits for a signal, then builds snippets for every hit that lacks them. Results
     * are repainted whenever the GaugeTimer created with 1000 expires, and once more at the end of
     * the pass. A hit whose load fails keeps null paragraphs, so the next pass tries it again.
     */
    private Thread searchDetailsThread = new LowPriorityThread("search details") {

        public void run() {
            GaugeTimer t = new GaugeTimer(1000);
            while (!disposed) {
                Concurrents.await(hasJob, searchLock);
                for (SearchHit hit : hits) {
                    if (hit.paragraphs == null) {
                        try {
                            hit.paragraphs = buildHitParagraph(hit);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (t.expired()) {
                        repaintSearchResults();
                    }
                }
                repaintSearchResults();
            }
        }

        // Loads the hit's document as its URL file name plus ".xml". Every fragment end opens a
        // new inline list, so the last list is always the empty one opened after the final
        // fragment and is removed. With no fragments, the result is zero paragraphs.
        protected Paragraph[] buildHitParagraph(SearchHit hit) throws IOException {
            DocumentBuildContext context = new DocumentBuildContext(new File(hit.info.getUrl()).getName() +
                    ".xml", factory);
            Document doc = Document.load(context);
            LinkedList<LinkedList<IInlineElement>> list = new LinkedList<LinkedList<IInlineElement>>();
            list.add(new LinkedList<IInlineElement>());
            Hashtable<IInlineElement, Integer> matches = new Hashtable<IInlineElement, Integer>();
            printFragments(engine, doc, list, matches, false);
            list.removeLast();
            Paragraph[] paragraphs = CollectionUtils.transform(list,
                    new CollectionUtils.Transformer<LinkedList<IInlineElement>, Paragraph>() {

                        public Paragraph transform(LinkedList<IInlineElement> value) {
                            Paragraph p = Paragraph.createEmptyParagraph(false);
                            p.addChildren(value.toArray(new IInlineElement[value.size()]), 0);
                            return p;
                        }
                    }).toArray(new Paragraph[list.size()]);
            // Each matched clone gets a "match<n>" span as style parent. The search renderer
            // colours indices 0 to 3, so match index 2 gets the light red background.
            for (IInlineElement element : matches.keySet()) {
                element.setStyleParent(new ParagraphFragment(
                    "span", "match" + matches.get(element), element.getStyleParent()), false);
            }
            return paragraphs;
        }

        // Collects clones of the printed inline elements into the last list and records the match
        // index of each matched clone. shouldProcessElement stops descent into inline compounds.
        // Whether all text is printed follows the title flag, which buildHitParagraph passes as
        // false.
        private void printFragments(SearchEngine engine, IContentElement element,
                final LinkedList<LinkedList<IInlineElement>> list,
                final Hashtable<IInlineElement, Integer> matches, final boolean title) {
            engine.printFragments(element, new SearchEngine.FragmentPrinter() {

                CloneContext context;

                @Override
                public void endOfFragment() {
                    list.add(new LinkedList<IInlineElement>());
                    context = null;
                }

                @Override
                public void printElement(IInlineElement element, int matchIndex) {
                    if (context == null) {
                        context = new CloneContext(ContentElement.getAncestorOfType(
                                element, Paragraph.class));
                    }
                    IInlineElement clone = CloneContext.clone(element);
                    list.getLast().add(clone);
                    if (matchIndex != -1) {
                        matches.put(clone, matchIndex);
                    }
                }

                @Override
                public boolean shouldProcessElement(ICompoundContentElement comp) {
                    return !(comp instanceof IInlineElement);
                }

                @Override
                public boolean printAllFragments() {
                    return false;
                }

                @Override
                public boolean printAllText() {
                    return title;
                }
            });
        }
    };

    /**
     * Called from the background thread, so the rerender is handed to the Swing event thread.
     */
    private void repaintSearchResults() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                searchList.redoRendering();
            }
        });

    }

    private void initSearchList() {
        RichViewListRenderer<SearchHit> renderer = new RichViewListRenderer<SearchHit>() {

            // A hit without snippets shows only its title and wakes the thread. Built snippets are
            // cloned because the hit keeps and reuses them on every repaint.
            protected void updateDocument(SearchHit hit, int index) {
                Paragraph title = Paragraph.fromMarkup(hit.info.getTitle());
                title.setCustomStyleValue(new StyleValue("marginTop", 0));
                title.setCustomStyleValue(new StyleValue("marginBottom", 0));
                title.setCustomStyleValue(new StyleValue("bold", true));
                rootSection.addChild(title);
                if (hit.paragraphs == null) {
                    notifySearchThread();
                } else {
                    Paragraph[] paras = CloneContext.clone(hit.paragraphs);
                    rootSection.addChildren(paras, rootSection.getChildCount());
                }
                rootSection.addChild(new HorizontalRule());
            }

            protected int getViewportWidth() {
                return indexList.getWidth();
            }
        };
        // Background colours for the match spans that buildHitParagraph creates, one per match
        // index 0 to 3. The style chain is reset only after all four are added.
        MutableStyles styles = renderer.getRenderingStyles();
        styles.put(new MutableStyle("span#match0",
            new StyleValue("backColor", new Color(0xe0, 0xf0, 0xe0))));
        styles.put(new MutableStyle("span#match1",
            new StyleValue("backColor", new Color(0xe0, 0xf0, 0xff))));
        styles.put(new MutableStyle("span#match2",
            new StyleValue("backColor", new Color(0xff, 0xe0, 0xe0))));
        styles.put(new MutableStyle("span#match3",
            new StyleValue("backColor", new Color(0xff, 0xe0, 0xff))));
        renderer.resetStyleChain();
        searchList.setCellRenderer(renderer);
        searchList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                selectedSearchMatchChanged();
            }
        });
    }

    /**
     * A hit opens the section whose id equals the short name of its document URL, with no inner
     * element, and selects that section in the tree.
     */
    protected void selectedSearchMatchChanged() {
        if (searchList.getSelectedValue() instanceof SearchHit) {
            SearchHit hit = (SearchHit) searchList.getSelectedValue();
            DocumentInfo documentInfo = hit.info;
            if (documentInfo != null) {
                navigate(toc.locateNode(PathUtils.getShortName(
                    documentInfo.getUrl(), false)), null, true);
            }
        }
    }

    /**
     * The root section's text serves as the panel title.
     */
    public String getTitle() {
        return ((SectionProxy) tree.getModel().getRoot()).toString();
    }

    /**
     * A cleared selection empties the view. Otherwise the nearest node with its own file, the node
     * itself or an ancestor, is loaded and scrolled to the selected node's id. syncTree is false
     * because the tree already shows this selection.
     */
    private void treeSelectionChanged() throws IOException {
        TreePath path = tree.getSelectionPath();
        if (path == null) {
            view.setDocument(null);
        } else {
            SectionProxy node = (SectionProxy) path.getLastPathComponent();
            SectionProxy fileNode = node.getParentHavingFile();
            navigate(fileNode, node.getID(), false);
        }
    }

    /**
     * Resolves the file id through the section tree before navigating.
     */
    private void navigate(String fileId, String innerId, boolean syncTree) {
        navigate(toc.locateNode(fileId), innerId, syncTree);
    }

    /**
     * When syncTree selects a node, the tree listener calls back here with the same file. The id
     * check then skips a second load. A failed load is printed and leaves the previous document
     * and tree selection untouched.
     */
    private void navigate(SectionProxy file, String innerId, boolean syncTree) {
        if (view.getDocument() == null ||
                !view.getDocument().getID().equals(file.getID())) {
            try {
                Document document = Document.load(new DocumentBuildContext(
                    file.getID() + ".xml", factory));
                view.setDocument(document);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        if (syncTree) {
            SectionProxyTreeModelBase model = (SectionProxyTreeModelBase) tree.getModel();
            TreeUtils.scrollToAndSelect(tree, model.locateNode(file.getID()));
        }
        // Scans the root section's style elements for the first one whose id equals innerId and
        // scrolls to its nearest content ancestor. With no match, the scroll position stays where
        // it is.
        if (innerId != null) {
            for (IStyleElement element : view.getDocument().getRootSection().getStyleElements()) {
                if (element.hasID() && element.getID().equals(innerId)) {
                    view.ensureVisible(StyleElement.getStyleAncestorOfType(
                            element, IContentElement.class), false);
                    return;
                }
            }
        }
    }

    /**
     * Returns the cached instance for repeated markup, so the same Paragraph is shared by every
     * caller.
     */
    private Paragraph fromMarkup(String value) {
        Paragraph para = markupCache.get(value);
        if (para == null) {
            para = Paragraph.fromMarkup(value);
            markupCache.put(value, para);
        }
        return para;
    }

    /**
     * Uses offset (0, 0), placing the button at the component's top-right corner.
     */
    public static void installHelpButton(Component component, String title,
            String helpID, Class<?> helpClass, HelpDisplayer displayer) {
        installHelpButton(component, title, helpID, helpClass, displayer, new Point(0, 0));
    }

    /**
     * Floats a one-button toolbar on layer 1 of the component's first layered pane, above the
     * default layer 0. If there is no layered pane, nothing is installed. The button asks the
     * displayer to show helpID from helpClass.
     */
    public static void installHelpButton(Component component, String title,
            final String helpID, final Class<?> helpClass, final HelpDisplayer displayer, final Point offset) {
        JLayeredPane lpane = MySwingUtils.getFirstLayeredPane(component);
        if (lpane == null) {
            return;
        }
        final JToolBar bar = new JToolBar();
        bar.setBorder(null);
        bar.setFloatable(false);
        JButton helpButton = new JButton(new AbstractAction(null, ResourceManager.getIcon("icon.png", HelpPanel.class)) {

            public void actionPerformed(ActionEvent ev) {
                displayer.displayHelp(helpID, helpClass);
            }
        });
        helpButton.setToolTipText("Display help on " + title);
        helpButton.setBorder(null);
        bar.setVisible(component.isVisible());
        bar.add(helpButton);
        bar.setOpaque(false);
        helpButton.setOpaque(false);
        bar.setSize(bar.getPreferredSize());
        // The toolbar starts off-screen and gets its real place on the component's first move or
        // resize event.
        bar.setLocation(-100, -100);
        lpane.add(bar, Integer.valueOf(1));
        lpane.validate();
        component.addComponentListener(new ComponentAdapter() {

            public void componentShown(ComponentEvent e) {
                bar.setVisible(true);
            }

            public void componentHidden(ComponentEvent e) {
                bar.setVisible(false);
            }

            public void componentMoved(ComponentEvent e) {
                locationChanged();
            }

            public void componentResized(ComponentEvent e) {
                locationChanged();
            }

            // Right-aligns the bar with the component and shifts it by the offset: x = 10, width =
            // 200, bar width 20 and offset (0, 0) give bar x = 190 at the component's y.
            private void locationChanged() {
                bar.setLocation(component.getX() + component.getWidth() -
                        bar.getWidth() + offset.x, component.getY() - offset.y);
            }
        });
    }

    /**
     * Callback through which a help button asks its owner to show the help for a display id, read
     * from a class's code base.
     */
    public interface HelpDisplayer {
        void displayHelp(String displayID, Class<?> clazz);
    }
}
