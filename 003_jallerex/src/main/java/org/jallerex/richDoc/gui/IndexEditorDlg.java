/*
 * Non-modal dialog for editing a document's user index, kept to one instance per view through a
 * static field. A list of index entries drives everything else: a selection change calls
 * selectedEntryChanged, which has the entry editor and the glossary editor write back the entry
 * they held and load the newly selected one, and refreshes the associations table. The table model
 * stores no rows; it rebuilds them from the current selection on each call. Deleting associations
 * removes local targets directly, and removes targets held in other documents by visiting those
 * documents under a progress dialog. Entry components are shown as one paragraph per level, with
 * em dashes marking sub-levels, and are parsed back into string arrays when saved.
 */
package org.jallerex.richDoc.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.model.HorizontalRule;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IIndexEntryTarget;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.IndexEntryAssociation;
import org.jallerex.richDoc.model.IndexEntryTargetProxy;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.UserIndex;
import org.jallerex.richDoc.model.UserStylesSection;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.MutableStyles;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.swing.RichFieldTableRenderer;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.FormatController;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IInlineViewElement;
import org.jallerex.richDoc.view.ParagraphView;
import org.jallerex.richDoc.view.SectionView;
import org.jallerex.richDoc.view.Selection;
import org.jallerex.richDoc.view.UserStylesSectionView;
import org.jallerex.richDoc.view.WordView;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.gui.progress.PRunnable;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.CompactTitlePanel;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.SimpleTableModel;
import org.jallerex.utils.swing.WrapList;

public class IndexEditorDlg extends MyDialog {

    /**
     * The single open dialog. The window-closing handler clears it, and createDialog replaces it
     * when asked for a different view.
     */
    private static IndexEditorDlg dlg;
    private IndexEntryList listEntries;
    private MyTable listInstances;
    private IndexEntryRichView entryEditor;
    private GlossaryRichView glossaryEditor;
    private ListListModel<IndexEntry> allEntriesModel;
    private IndexEntryAssocsModel indexAssociationsModel;
    private LowButton buttonAssociate;
    private RichView view;
    private LowButton buttonMerge;
    /**
     * True only while the Delete key removes selected entries. Both editors check it in setEntry,
     * so the selection changes fired during removal do not write editor text back through an index
     * that is being deleted.
     */
    private boolean deletingSelection;

    public static IndexEditorDlg createDialog(RichView view) {
        return createDialog(view, (IndexEntry)null);
    }
    
    /**
     * Only one dialog exists at a time. A later call for another view replaces it with a dialog
     * bound to that view, and optionally selects an entry.
     */
    public static IndexEditorDlg createDialog(RichView view, IndexEntry entry) {
        // Pending edits are written into the old view's index before that dialog is disposed,
        // because the new dialog reads a different document.
        if (dlg != null && dlg.view != view) {
            dlg.saveEntries();
            dlg.dispose();
            dlg = null;
        }
        if (dlg == null)
            dlg = new IndexEditorDlg(view);
        else
            dlg.view = view;
        
        if (!dlg.isVisible())
            dlg.setVisible(true);
        // JList.setSelectedValue with scrolling only selects the entry when it is found in the
        // list model.
        if (entry != null)
            dlg.listEntries.setSelectedValue(entry, true);
        
        return dlg;
    }
    
    /**
     * Builds the components, restores their saved sizes, loads the current association targets and
     * packs. The window listener keeps the static field and the document in step.
     */
    private IndexEditorDlg(RichView view) {
        super(MySwingUtils.getFrameAncestor(view));
        setModal(false);
        this.view = view;
        setTitle("Index Editor");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Edits are saved and the static instance is cleared so the next createDialog
                // builds a fresh dialog.
                saveEntries();
                dlg = null;
            }
            public void windowActivated(WindowEvent e) {
                // Refreshing on every activation picks up associations made in the document while
                // the dialog was in the background.
                updateIndexEntryMap();
            }
        });
        
        Document document = view.getDocument();
        // Entries are sorted with the TOC locale when the TOC has one, otherwise with the
        // document's locale.
        Locale locale = document.getToc() != null && document.getToc().getLocale() != null ?
                document.getToc().getLocale() : document.getLocale();
        // The user index is sorted in place and the list model wraps that same object. As a result
        // a list index equals a position in getIndexEntries(), which saveEntry and
        // getSelectedEntriesAssocs rely on.
        getIndexEntries().sort(locale);
        allEntriesModel = new ListListModel<IndexEntry>(getIndexEntries());
        listEntries = new IndexEntryList(allEntriesModel);
        
        indexAssociationsModel = new IndexEntryAssocsModel();
        listInstances = new MyTable(indexAssociationsModel);
        // Delete in the table removes the associations on the selected rows.
        listInstances.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteAssocs(listInstances.getSelectedRows());
                }
            }
        });
        listInstances.setDefaultRenderer(Object.class, new IndexEntryAssociationsRenderer());
        
        entryEditor = new IndexEntryRichView();
        glossaryEditor = new GlossaryRichView();
        // The glossary editor's document gets the edited document's user index, so its externals
        // work against the same index.
        glossaryEditor.getDocument().getExternals().setUserIndex(view.getDocument().getUserIndex());
        
        // Layout: the upper pane splits the entry list from a vertical split of the entry and
        // glossary editors, and the association table fills the lower pane.
        getContentPane().add(new MySplitPane(
        		JSplitPane.VERTICAL_SPLIT,
        		new MySplitPane(
                        JSplitPane.HORIZONTAL_SPLIT,
                        createListOfEntriesPanel(),
        				new MySplitPane(
        						JSplitPane.VERTICAL_SPLIT,
        						new CompactTitlePanel("Selected Entry", new JScrollPane(entryEditor)),
        						new CompactTitlePanel("Glossary Definition", new JScrollPane(glossaryEditor)))),
                new CompactTitlePanel("Associations", new JScrollPane(listInstances))));
        
        // Each size is restored under this class and a fixed key, with 200x200 as the default;
        // dispose saves them back under the same keys.
        OptionsCache.restoreSize(listEntries, getClass(), "listEntries",
                new Dimension(200, 200));
        OptionsCache.restoreSize(entryEditor, getClass(), "entryEditor",
                new Dimension(200, 200));
        OptionsCache.restoreSize(glossaryEditor, getClass(), "glossaryEditor",
                new Dimension(200, 200));
        OptionsCache.restoreSize(listInstances, getClass(), "listInstances",
                new Dimension(200, 200));
        
        // Runs before pack so the list and table already show current targets when the dialog is
        // first sized.
        updateIndexEntryMap();
        
        pack();
    }
    
    /**
     * Both editors write back into the entry at their activeIndex, so this only runs while some
     * entry is selected.
     */
    protected void saveEntries() {
        if (getSelectedEntry() != null) {
            entryEditor.saveEntry();
            glossaryEditor.saveEntry();
        }
    }

    /**
     * Sorts the associations into two kinds. Targets in the current document are detached at once.
     * Proxy targets, which stand for elements in other documents, are grouped by outer section ID
     * and removed afterwards in one pass over those documents.
     */
    protected void deleteAssocs(Iterable<IndexEntryAssociation> assocs) {
        Hashtable<String, ArrayList<IndexEntryAssociation>> externalAssocs =
            new Hashtable<String, ArrayList<IndexEntryAssociation>>();
        for (IndexEntryAssociation assoc : assocs) {
            IIndexEntryTarget target = assoc.getTarget();
            if (target instanceof IndexEntryTargetProxy) {
                // A new association object is stored for the proxy target; it is later matched by
                // entry identity and fragment text.
                CollectionUtils.addToArrayListMap(externalAssocs,
                        target.getOuterSectionID(),
                        new IndexEntryAssociation(assoc.getIndexEntry(), target));
            }
            else if (target instanceof IStyleElement) {
                // Both sides of the link are removed, from the style element and from the entry's
                // target list.
                StyleElement.removeIndexEntry((IStyleElement) target, assoc.getIndexEntry());
                assoc.getIndexEntry().removeTarget(assoc.getTarget());
            }
            else {
                // Only proxy and style-element targets can be deleted; any other target type
                // aborts the loop.
                throw new NotImplementedException();
            }
        }
        // The progress dialog is shown only when at least one target lives in another document.
        if (!externalAssocs.isEmpty())
            ProgressDialog.doLengthyOperation(this,
                "Deleting Index Entry Associations", new PRunnable(this) {
                    public void innerRun() throws Throwable {
                        deleteExternalAssocs(externalAssocs);
                    }
                });
        // The table model recomputes its rows, so a single change event is enough to show the
        // removals.
        indexAssociationsModel.fireTableChanged();
    }

    /**
     * Table rows are mapped back through getSelectedEntriesAssocs, which is the same list the
     * table model reads. For example, with two selected entries holding 2 and 3 associations, row
     * 3 is the second entry's second association.
     */
    protected void deleteAssocs(int[] indices) {
        if (indices.length == 0)
            return;
        ArrayList<IndexEntryAssociation> selEntriesAssocs = getSelectedEntriesAssocs();
        ArrayList<IndexEntryAssociation> assocs = new ArrayList<IndexEntryAssociation>();
        for (int index : indices)
            assocs.add(selEntriesAssocs.get(index));
        deleteAssocs(assocs);
    }

    /**
     * Each visited document's style elements are scanned for index entries that match the
     * collected associations. Matches are gathered first and removed afterwards, so no element's
     * entry collection changes while it is being iterated.
     */
    private void deleteExternalAssocs(
            final Hashtable<String, ArrayList<IndexEntryAssociation>> externalAssocs) throws IOException {
        view.getDocument().getExternals().getManager().visitDocuments(externalAssocs.keySet(),
                new DocumentVisitor() {
                    public boolean visitDocument(Document document) {
                        Hashtable<IStyleElement, ArrayList<IndexEntry>> entriesToDelete =
                            new Hashtable<IStyleElement, ArrayList<IndexEntry>>();
                        // The associations collected for this document are looked up by its root
                        // section ID, which is the key used when grouping.
                        ArrayList<IndexEntryAssociation> list = externalAssocs.get(document.getRootSection().getID());
                        for (IStyleElement element : document.getRootSection().getStyleElements()) {
                            if (element.getIndexEntries() != null)
                                for (IndexEntry entry : element.getIndexEntries()) {
                                    if (shouldDelete(element, entry, list)) {
                                        CollectionUtils.addToArrayListMap(
                                                entriesToDelete, element, entry);
                                    }
                                }
                        }
                        for (IStyleElement element : entriesToDelete.keySet()) {
                            for (IndexEntry entry : entriesToDelete.get(element)) {
                                StyleElement.removeIndexEntry(element, entry);
                            }
                        }
                        
                        return true; // continues scanning
                    }

                    private boolean shouldDelete(IStyleElement element,
                            IndexEntry entry, ArrayList<IndexEntryAssociation> list) {
                        // A match needs the very same IndexEntry object and an element fragment
                        // equal to the association target's fragment.
                        for (IndexEntryAssociation assoc : list) {
                            if (assoc.getIndexEntry() == entry &&
                                    element.getFragment().equals(assoc.getTarget().getFragment()))
                                return true;
                        }
                        return false;
                    }
        });
    }

    private UserIndex getIndexEntries() {
        // The index is fetched from the document on each call rather than cached in the dialog.
        return view.getDocument().getUserIndex(true);
    }

    private Component createListOfEntriesPanel() {
        JPanel panel = new JPanel(new BorderLayout(2, 2));
        Box buttons = new Box(BoxLayout.X_AXIS);
        panel.add(buttons, BorderLayout.PAGE_START);
        
        // Add appends an entry with one component of two levels, shown as "index" and "—entry".
        // The size is read before adding, so it equals the new entry's position. Selecting it
        // loads it into the editors, which then take focus.
        LowButton button = new LowButton(new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e) {
                int size = getIndexEntries().size();
                getIndexEntries().add(new IndexEntry(new String[][] {{"index", "entry"}}));
                allEntriesModel.fireItemAdded(size);
                listEntries.setSelectedIndex(size);
                entryEditor.requestFocusInWindow();
            }
        });
        button.setMnemonic(KeyEvent.VK_A);
        buttons.add(button);

        buttonAssociate = new LowButton(new AbstractAction("Associate") {
            public void actionPerformed(ActionEvent e) {
                displayAssociateMenu();
            }
        });
        // Associate is disabled until exactly one entry is selected; selectedEntryChanged enables
        // it.
        buttonAssociate.setEnabled(false);
        buttons.add(buttonAssociate);
        
        buttonMerge = new LowButton(new AbstractAction("Merge") {
            public void actionPerformed(ActionEvent e) {
                merge();
            }
        });
        buttonMerge.setEnabled(false);
        buttons.add(buttonMerge);
        
        // Delete in the entry list collects the associations of every selected entry. It asks for
        // confirmation only when there is at least one, for example "3 index entries with 5
        // association(s)". Associations are removed before the entries themselves.
        listEntries.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    int[] indices = listEntries.getSelectedIndices();
                    ArrayList<IndexEntryAssociation> assocs = new ArrayList<IndexEntryAssociation>();
                    for (int index : indices) {
                        IndexEntry entry = allEntriesModel.getElementAt(index);
                        assocs.addAll(entry.getAssocs());
                    }
                    if (assocs.isEmpty() || 
                            JOptionPane.showConfirmDialog(IndexEditorDlg.this,
                            MessageFormat.format("Are you sure you wan to delete {0} index entries " +
                                    "with {1} association(s)?", indices.length, assocs.size()),
                                    "Delete Index Entries", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // The flag brackets the removal because deleteItems changes the selection,
                        // which would otherwise make the editors save into shifted indices.
                        deletingSelection = true;
                        deleteAssocs(assocs);
                        allEntriesModel.deleteItems(indices);
                        deletingSelection = false;
                    }
                }
            }
        });
        
        panel.add(new CompactTitlePanel("Index Entries",
                new JScrollPane(listEntries)), BorderLayout.CENTER);

        return panel;
    }

    protected void merge() {
        JOptionPane.showMessageDialog(this, "Sorry, not yet implemented."); // TODO implement
    }

    /**
     * Nothing happens without a caret. When an anchor is set, the selected range is tagged with
     * the entry; otherwise a popup lists the elements that enclose the caret. The targets are then
     * refreshed so the new association shows.
     */
    protected void displayAssociateMenu() {
        if (view.getCaret() == null)
            return;
        
        if (view.getAnchor() != null)
            associateFragment();
        else
            associateElement();
        
        updateIndexEntryMap();
    }

    private void associateFragment() {
        // The caret's word is cast to sit in a ParagraphView. The FormatController applies the
        // selected entry to that paragraph and returns the selection that the main view adopts.
        ParagraphView para = (ParagraphView) view.getCaret().getWord().getParent();
        FormatController fctl = new FormatController(view.createActionContext(),
                para.getModel());
        view.setSelection(fctl.index((IndexEntry) listEntries.getSelectedValue()));
    }

    private void associateElement() {
        JPopupMenu menu = new JPopupMenu();
        // Menu items run from the element that contains the caret's word outward through each
        // content parent until there is none.
        IContentElement contentElement = view.getCaret().getWord().getModel().getContentParent();
        while (contentElement != null) {
            menu.add(new JMenuItem(new AbstractAction(contentElement.humanReadableName()) {

                public void actionPerformed(ActionEvent e) {
                }
            }));
            contentElement = contentElement.getContentParent();
        }
        // The popup opens just below the Associate button.
        menu.show(buttonAssociate, 0, buttonAssociate.getHeight());
    }

    /**
     * Column 0 shows the target's section title, resolved through the document's table of
     * contents, with the section icon. Column 1 shows the target fragment. Values that are not
     * associations render as "N/A".
     */
    private class IndexEntryAssociationsRenderer extends RichFieldTableRenderer {
        protected Paragraph getCellParagraph(Object value, int row, int column) {
            if (value instanceof IndexEntryAssociation) {
                IndexEntryAssociation assoc = (IndexEntryAssociation) value;
                if (column == 0) {
                    return Paragraph.fromMarkup(assoc.getTarget().getSectionTitle(view.getDocument().getToc()));
                }
                return Paragraph.fromMarkup(assoc.getTarget().getFragment());
            }
            return Paragraph.createNormalParagraph("N/A");
        }
        protected Icon getCellIcon(Object value, int row, int column) {
            return column == 0 ? Section.SECTION_ICON : null;
        }
    }

    /**
     * Concatenates the associations of all selected entries in ascending selection order. It is
     * rebuilt on every call, so the table always follows the current selection.
     */
    private ArrayList<IndexEntryAssociation> getSelectedEntriesAssocs() {
        ArrayList<IndexEntryAssociation> assocs =
            new ArrayList<IndexEntryAssociation>();
        for (int index : listEntries.getSelectedIndices()) {
            assocs.addAll(getIndexEntries().get(index).getAssocs());
        }
        return assocs;
    }

    /**
     * Read-only two-column model with no stored rows; row count and values come from the current
     * list selection.
     */
    private class IndexEntryAssocsModel extends SimpleTableModel<IndexEntryAssociation> {

        IndexEntryAssocsModel() {
            super(new String[] {"Section", "Fragment"});
        }

        @Override
        public IndexEntryAssociation getValueAt(int rowIndex, int columnIndex) {
            return getSelectedEntriesAssocs().get(rowIndex);
        }

        public int getRowCount() {
            return getSelectedEntriesAssocs().size();
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        }

    }
    
    /**
     * Saves the sizes under the same keys the constructor restores them from.
     */
    public void dispose() {
        OptionsCache.saveSize(listEntries, getClass(), "listEntries");
        OptionsCache.saveSize(entryEditor, getClass(), "entryEditor");
        OptionsCache.saveSize(glossaryEditor, getClass(), "glossaryEditor");
        OptionsCache.saveSize(listInstances, getClass(), "listInstances");
        super.dispose();
    }

    /**
     * Wrapping list whose cells are drawn by a rich-text renderer; each selection event runs
     * selectedEntryChanged.
     */
    private class IndexEntryList extends WrapList {

        public IndexEntryList(ListModel model) {
            super(model);
            setCellRenderer(new IndexEntryCellRenderer());
            getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    selectedEntryChanged();
                }
            });
        }
        
    }

    protected void selectedEntryChanged() {
        // The editors receive a real index only for a single selection and -1 otherwise. Merge
        // needs at least two selected entries.
        boolean singleSelection = listEntries.getSelectedIndices().length == 1;
        int entry = singleSelection ? listEntries.getSelectedIndex() : -1;
        entryEditor.setEntry(entry);
        glossaryEditor.setEntry(entry);
        buttonAssociate.setEnabled(singleSelection);
        buttonMerge.setEnabled(listEntries.getSelectedIndices().length >= 2);
        indexAssociationsModel.fireTableChanged();
    }

    private IndexEntry getSelectedEntry() {
        // Returns null while listEntries is not yet assigned during construction.
        return listEntries != null ? (IndexEntry) listEntries.getSelectedValue() : null;
    }
    
    /**
     * Rich view holding a one-section document of its own. Its styles sit in front of the default
     * style chain. activeIndex records which index entry the shown content belongs to, so
     * saveEntry writes back to the right entry.
     */
    private abstract class IndexEntryRichViewBase extends RichView {

        /**
         * These two styles are added to the chain. styleSectionP gets its paragraph margins once
         * the font is known.
         */
        private MutableStyle styleDocument = new MutableStyle("document");
        private MutableStyle styleSectionP = new MutableStyle("section.p");
        protected Section rootSection;
        protected int formatWidth;
        protected SectionView sectionView;
        /**
         * -1 means no entry is loaded, so there is nothing to save.
         */
        protected int activeIndex = -1;

        /**
         * The previous entry is saved before the new one is parsed. activeIndex is then read from
         * the list's current selection, so later saves target the entry now on screen.
         */
        public void setEntry(int newIndex) {
            if (newIndex == activeIndex)
                return;
            if (activeIndex != -1 && !deletingSelection) {
                saveEntry();
            }
            IndexEntry entry = getSelectedEntry();
            setEditable(entry != null);
            parseEntry(entry);
            activeIndex = listEntries.getSelectedIndex();
        }
        
        public IndexEntry getSelectedEntry() {
            return IndexEditorDlg.this.getSelectedEntry();
        }

        public void saveEntry() {
            // do nothing by default
        }
        
        /**
         * An entry with a current master gets the "new" colour when it has no last master, and the
         * "modified" colour when the last and current masters differ. In every other case the
         * result is null and the caller falls back to its normal background.
         */
        protected Color getLocalizationBackground(IndexEntry entry) {
            if (entry != null && entry.getCurrentMaster() != null) {
                if (entry.getLastMaster() == null)
                    return ParagraphView.LOCALIZATION_NEW;
                else if (!entry.getLastMaster().equals(entry.getCurrentMaster())) {
                    return ParagraphView.LOCALIZATION_MODIFIED;
                }
            }
            return null;
        }

        public IndexEntryRichViewBase() {
            setEditable(false);
            StyleFileChain chain = RichView.getDefaultStyleChain();
            // The horizontal-rule colour mixes the list foreground and background with a factor of
            // 0.3, so the separator stays muted under any look and feel.
            MutableStyle hr = new MutableStyle("hr", new StyleValue(
                    "foreColor",
                    ColorManager.mixColors(
                            UIManager.getColor("List.foreground"),
                            UIManager.getColor("List.background"),
                            .3f), true));
            // The display styles are added as the first style file, ahead of the default chain.
            chain.addFirst(new StyleFile(new MutableStyles("display", "common",
                    styleDocument, styleSectionP, hr)));
            setStyles(chain);
            
            Document doc = Document.createNew(false);
            // The root section takes its locale from the edited document and its colour and font
            // from this component. Its view adds keyboard navigation between entries.
            rootSection = new UserStylesSection("section") {
                
                public Locale getLocale() {
                    return IndexEditorDlg.this.view.getDocument().getLocale();
                }
                
                public SectionView createView(ICompoundViewElement parent, IStyles styles) {
                    return sectionView = new UserStylesSectionView(this, parent, styles) {
                        public Selection processKeyStroke(Caret caret, KeyStroke stroke, ActionContext context) {
                            int index = listEntries.getSelectedIndex();
                            // For example, pressing Up on the first line of entry 3 selects entry
                            // 2. The list listener saves entry 3 and loads entry 2, and the caret
                            // is then placed after its last word.
                            Selection newSelection = super.processKeyStroke(caret, stroke, context);
                            // When LINE_UP produces no selection (the caret is at the top) the
                            // editor moves to the previous entry with the caret at its end.
                            // LINE_DOWN with no selection moves to the next entry with the caret at
                            // its start. The index is read before super runs.
                            if (stroke.getType() == KeyStrokeType.LINE_UP &&
                                    Selection.isNull(newSelection) && index > 0) {
                                listEntries.setSelectedIndex(index - 1);
                                listEntries.ensureIndexIsVisible(index - 1);
                                IndexEntryRichViewBase.this.setCaret(
                                        IndexEntryRichViewBase.this.getRootPage().findLastWord().lastCaret());
                            }
                            else if (stroke.getType() == KeyStrokeType.LINE_DOWN &&
                                    Selection.isNull(newSelection) &&
                                    index < listEntries.getModel().getSize() - 1) {
                                listEntries.setSelectedIndex(index + 1);
                                listEntries.ensureIndexIsVisible(index + 1);
                                IndexEntryRichViewBase.this.setCaret(
                                        IndexEntryRichViewBase.this.getRootPage().findFirstWord().firstCaret());
                            }
                            return newSelection;
                        }
                    };
                }
                
                public Color getForeground() {
                    return IndexEntryRichViewBase.this.getForeground();
                }
                public Font getSectionFont() {
                    return IndexEntryRichViewBase.this.getFont();
                }
            };
            doc.addChild(rootSection);
            Font font = UIManager.getFont("List.font");
            setFont(font);
            styleSectionP.putValue(new StyleValue("marginTop", 0, false));
            styleSectionP.putValue(new StyleValue("marginBottom", 0, false));
            // The left and right margins are 3.001 divided by the font size. A 12-point font gives
            // about 0.25, which keeps a constant small gap whatever the font.
            styleSectionP.putValue(new StyleValue("marginLeft",
                    3.001f / font.getSize2D(), false));
            styleSectionP.putValue(new StyleValue("marginRight",
                    3.001f / font.getSize2D(), false));
            setDocument(doc);
            setForeground(UIManager.getColor("TextField.foreground"));
            setBackground(UIManager.getColor("TextField.background"));
        }

        /**
         * The renderer subclass sets formatWidth before each layout; the editor subclasses compute
         * their own width instead.
         */
        protected int formatWidth() {
            return formatWidth;
        }
        
        protected void parseEntry(IndexEntry entry) {
            parseEntry(entry, false);
        }
        
        protected void parseEntry(IndexEntry entry, boolean rule) {
            // A null entry clears the section, leaving only the rule when one is requested. Spell
            // checking runs only in editable views.
            IndexEditorDlg.parseEntry(rootSection, entry != null ? entry.getComponentParagraphs() : null, rule);
            if (isEditable())
                spellCheck();
        }

    }
        
    /**
     * Edits an entry's glossary definition as rich text stored in markup form.
     */
    private class GlossaryRichView extends IndexEntryRichViewBase {
        
        public void saveEntry() {
            IndexEntry currentEntry = getIndexEntries().get(activeIndex);
            // Text made only of whitespace clears the definition to null instead of storing empty
            // markup.
            if (StringUtils.consolidateSpaces(getDocument().getAsText(), true).length() == 0)
                currentEntry.setGlossaryDef(null);
            else
                currentEntry.setGlossaryDef(getDocument().getAsMarkup(false));
        }
        
        @Override
        protected void parseEntry(IndexEntry entry) {
            // The definition section is loaded through this view's externals. Its children are
            // detached from it before being moved into rootSection, so each element has a single
            // parent.
            Section sec = null;
            if (entry != null)
                sec = entry.getGlossaryDef(getDocument().getExternals());
            rootSection.removeAllChildren();
            if (sec != null) {
                IContentElement[] elements = sec.getChildrenArray();
                sec.removeAllChildren();
                rootSection.addChildren(elements, 0);
            }
            else
                rootSection.addChild(Paragraph.createEmptyParagraph(true));
        }
        
        protected int formatWidth() {
            // The width is that of the container two levels up, minus the insets of both that
            // container and this view.
            Insets oinsets = getParent().getParent().getInsets();
            Insets iinsets = getInsets();
            return getParent().getParent().getWidth() - oinsets.left - iinsets.left - oinsets.right - iinsets.right;
        }

    }
    
    /**
     * Shows each component as consecutive paragraphs, with the nth paragraph of a component
     * prefixed by n em dashes. For example, {{"index","entry"}} shows as "index" and "—entry". The
     * paragraphs are cloned so the entry's own paragraphs are not moved into the section.
     */
    public static void parseEntry(Section section, Paragraph[][] paragraphs, boolean rule) {
        section.removeChildren(0, section.getChildCount());
        if (paragraphs != null)
            for (Paragraph[] component : paragraphs) {
                int level = 0;
                for (Paragraph p : component) {
                    Paragraph clone = p.clone(new CloneContext(p));
                    if (level > 0)
                        clone.parseLine(StringUtils.createString(
                                "\u2014", level), null, 0);
                    section.addChild(clone);
                    ++level;
                }
            }
        // When requested, a horizontal rule closes the content; the list renderer uses it to
        // separate cells.
        if (rule)
           section.addChild(new HorizontalRule());
    }

    /**
     * Editor for the selected entry's components. It turns a typed hyphen at the start of a line
     * into an em dash, and the number of leading em dashes sets a paragraph's level.
     */
    public class IndexEntryRichView extends IndexEntryRichViewBase {
        
        /**
         * Same order as the base setEntry. It also passes entries that have a last master to
         * LocalizationFrame, and repaints because the background depends on the entry.
         */
        public void setEntry(int newIndex) {
            if (newIndex == activeIndex)
                return;
            if (activeIndex != -1 && !deletingSelection) {
                saveEntry();
            }
            IndexEntry entry = getSelectedEntry();
            setEditable(entry != null);
            if (entry != null && entry.getLastMaster() != null)
                LocalizationFrame.set(entry, this);
            parseEntry(entry, false);
            activeIndex = listEntries.getSelectedIndex();
            repaint();
        }
        
        /**
         * The background follows the localization state of the selected entry, so it changes
         * whenever the selection does.
         */
        public Color getBackground() {
            Color locBackground = getLocalizationBackground(getSelectedEntry());
            return  locBackground != null ? locBackground : super.getBackground();
        }

        public IndexEntryRichView() {
            super();
            // Losing focus writes the edits back, so the list shows them before another control is
            // used.
            addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    if (activeIndex != -1)
                        saveEntry();
                }
            });
        }

        public void repaintDialog() {
            IndexEditorDlg.this.repaint();
        }
        
        /**
         * The entry is updated and its list row refreshed only when the parsed components differ
         * from the stored ones.
         */
        public void saveEntry() {
            IndexEntry currentEntry = getIndexEntries().get(activeIndex);
            String[][] oldComponents = currentEntry.getComponents();
            String[][] newComponents = parseComponents();
            if (!isEquivalent(oldComponents, newComponents)) {
                currentEntry.setComponents(newComponents);
                allEntriesModel.fireItemChanged(activeIndex);
            }
        }

        /**
         * Compares component by component and level by level, in order. Any difference in count or
         * in a string's text means the arrays are not equivalent.
         */
        private boolean isEquivalent(String[][] oldComponents,
                                     String[][] newComponents) {
            if (oldComponents.length != newComponents.length)
               return false;
            for (int j = 0; j < oldComponents.length; ++j) {
                if (oldComponents[j].length != newComponents[j].length)
                    return false;
                for (int i = 0; i < oldComponents[j].length; ++i) {
                    if (!isEquivalent(oldComponents[j][i],
                            newComponents[j][i]))
                       return false;
                }
            }
            return true;
        }
        
        private boolean isEquivalent(String oldText, String newText) {
            return oldText.equals(newText);
        }
        
        /**
         * Reverses parseEntry. Each paragraph is cloned, the leading em dashes of its first
         * non-empty word are counted and stripped, and the markup is stored. A paragraph with no
         * dashes starts a new component, and a dashed one joins the last component. For example,
         * "index", "—entry", "other" gives {{"index","entry"},{"other"}}.
         */
        private String[][] parseComponents() {
            LinkedList<LinkedList<String>> components =
                new LinkedList<LinkedList<String>>();
            for (IContentElement e : rootSection) {
                if (e instanceof Paragraph) {
                    Paragraph p = ((Paragraph) e).clone(new CloneContext(e));
                    
                    // strip leading em-dash level markers
                    int level = 0;
                    for (IInlineElement ie : p) {
                        if (!(ie instanceof Word))
                            continue;
                        Word word = (Word) ie;
                        String text = word.getText();
                        if (text.length() > 0) {
                            // Only the first non-empty word is examined; empty words and non-word
                            // inline elements before it are skipped.
                            while (level < text.length() && text.charAt(level) == '\u2014')
                                ++level;
                            word.setText(word.getText().substring(level));
                            break;
                        }
                    }
                    
                    // A dashed first paragraph still opens a component, so getLast never runs on
                    // an empty list. Only zero versus non-zero matters here: "——x" after "—y"
                    // joins the same component.
                    if (level == 0 || components.isEmpty())
                        components.add(new LinkedList<String>());
                    components.getLast().add(p.getAsMarkup(false));
                }
            }
            String[][] result = new String[components.size()][];
            int i = 0;
            for (LinkedList<String> list : components)
                result[i++] = list.toArray(new String[list.size()]);
            return result;
        }
        
        protected int formatWidth() {
            return getWidth();
        }
        
        protected KeyStroke createKeyStroke(KeyEvent e) {
            // A hyphen replaces itself with an em dash only when nothing but em dashes precedes
            // the caret on its line.
            if (!e.isActionKey() && e.getKeyChar() == '-' && isLineBeginning()) {
                return new KeyStroke('\u2014');
            }
            else
                return super.createKeyStroke(e);
        }

        /**
         * Walks backwards from the caret's word through the views on the same line. It fails on
         * any non-word view or on any word holding a character other than an em dash. At caret
         * position 0 the current word is skipped, so a caret at the very start of a line gives
         * true.
         */
        private boolean isLineBeginning() {
            Caret c = getCaret();
            if (c == null)
                return false;
            IInlineViewElement v = c.getWord();
            if (!(v.getParent() instanceof ParagraphView))
                return false;
            ParagraphView p = (ParagraphView) v.getParent();
            
            int i = v.getParent().indexOf(v);
            int line = v.getLineIndex();
            
            if (c.getPosition() == 0)
               --i;

            // traverse towards the line beginning and check that only em dashes precede the caret
            while (i >= 0 && (v = p.getChild(i)).getLineIndex() == line) {
                if (!(v instanceof WordView))
                    return false;
                String text = ((WordView) v).getText();
                for (int j = 0; j < text.length(); ++j)
                   if (text.charAt(j) != '\u2014')
                       return false;
                --i;
            }
            return true;
        }
        
    }
    
    /**
     * One renderer instance paints every cell. Each call sets the colours, sets the width from the
     * list, parses the entry with a trailing rule, and then invalidates the cached styles and
     * layout so the reused view reformats for the new content.
     */
    private class IndexEntryCellRenderer extends IndexEntryRichViewBase
            implements ListCellRenderer {

        public IndexEntryCellRenderer() {
        }

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            IndexEntry entry = (IndexEntry) value;
            
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else {
                Color locBackground = getLocalizationBackground(entry);
                setBackground(locBackground != null ?
                        locBackground : list.getBackground());
                setForeground(list.getForeground());
            }

            // Read by the base formatWidth, so cells wrap to the list's current width.
            formatWidth = list.getWidth();
            parseEntry(entry, true);
            
            sectionView.invalidateStyleCache(null);
            sectionView.invalidateLayout();
            
            return this;
        }
        
    }

    /**
     * Recomputes association targets from the edited document and refreshes the list and table.
     * The selected entry is captured before the list change event and selected again afterwards.
     */
    public void updateIndexEntryMap() {
        view.getDocument().getUserIndex().updateUserIndexTargets(view.getDocument(), false);
        IndexEntry entry = getSelectedEntry();
        allEntriesModel.fireListChanged();
        if (entry != null)
            listEntries.setSelectedValue(entry, true);
        indexAssociationsModel.fireTableChanged();
    }

    public void selectEntry(IndexEntry entry) {
        listEntries.setSelectedValue(entry, true);
    }

    public static void save() {
        // Lets code outside the dialog flush its pending edits; it does nothing when no dialog is
        // open.
        if (dlg != null)
            dlg.saveEntries();
    }

}
