/*
 * Shows the bibliography database as a modal dialog. A tree of domains (groups) and records sits
 * on top; a field table for the one selected record sits below, with a text pane that describes
 * the selected field. Tree nodes wrap BibDomain and BibRecord objects and load their children only
 * when first asked. A database listener, installed at the end of construction and removed in
 * dispose, updates child lists that are already loaded. A tree selection change rebuilds the
 * shared fields list, which the table model reads row by row, and cell edits go back to the record
 * through FieldValue.updateValue. "Add to List" collects the selected records into returnValue and
 * closes with OK.
 */
package org.jallerex.richDoc.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.bibliography.BibDatabase;
import org.jallerex.richDoc.bibliography.BibDatabaseListener;
import org.jallerex.richDoc.bibliography.BibDomain;
import org.jallerex.richDoc.bibliography.BibEntity;
import org.jallerex.richDoc.bibliography.BibRecord;
import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.richDoc.bibliography.types.BibTypeEntry;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.swing.RichFieldTableEditor;
import org.jallerex.richDoc.swing.RichFieldTableRenderer;
import org.jallerex.richDoc.swing.RichFieldTreeRenderer;
import org.jallerex.utils.algorithms.Conditional;
import org.jallerex.utils.bitmap.ColorVector;
import org.jallerex.utils.gui.DragArrayChooser;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.swing.ButtonPanel;
import org.jallerex.utils.swing.CompactTitlePanel;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.MyTreeNode;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.SimpleTableModel;
import org.jallerex.utils.swing.SimpleTreeCellEditor;
import org.jallerex.utils.swing.TableUtils;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.swing.lang.SelectLanguageTableEditor;

public class BibBrowserDialog extends MyDialog {
    /**
     * Set only by addItems, so it stays null when the dialog is closed any other way.
     */
    protected BibRecord[] returnValue;
    private BibBrowserTree tree;
    private BibBrowserTable fieldTable;
    private MyLocalizable localizable;
    /**
     * Inner object of the selected node when exactly one node is selected; null when none or
     * several are selected.
     */
    private Object selectedObject;
    private BibBrowserTableModel tableModel;
    /**
     * Rows of the field table. BibBrowserTableModel reads this list directly by index, so every
     * insert, removal or rebuild must be followed by the matching fire call on tableModel.
     */
    private ArrayList<FieldValue> fields = new ArrayList<FieldValue>();
    private LowButton buttonNewItem;
    private LowButton buttonNewGroup;
    private TreeModelBase<BibBrowserNode> treeModel;
    private LowButton buttonAddItems;
    private BibDatabaseListener modelListener;
    private JTextPane labelPane;

    public BibRecord[] getReturnValue() {
        return returnValue;
    }

    public BibBrowserDialog() {
        // Field names and field descriptions are looked up in the resources of BibType.
        localizable = new MyLocalizable(getLocale(), BibType.class);

        setTitle("Bibliography Database");
        setModal(true);
        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(new ButtonPanel(new JButton[] {
                buttonNewGroup = new LowButton(new AbstractAction("New Group") {
                    public void actionPerformed(ActionEvent e) {
                        newGroup();
                    }
                }),
                buttonNewItem = new LowButton(new AbstractAction("New Item") {
                    public void actionPerformed(ActionEvent e) {
                        newItem();
                    }
                }),
                buttonAddItems = new LowButton(new AbstractAction("Add to List") {
                    public void actionPerformed(ActionEvent e) {
                        addItems();
                    }
                }),
                new LowButton(new AbstractAction("Dump") {
                    public void actionPerformed(ActionEvent e) {
                        dump();
                    }
                }),
        }), BorderLayout.PAGE_START);

        getContentPane().add(new MySplitPane(JSplitPane.VERTICAL_SPLIT,
                new CompactTitlePanel("Database", new JScrollPane(
                        tree = new BibBrowserTree(treeModel = new TreeModelBase<BibBrowserNode>(new BibBrowserDomainNode(null, BibDatabase.getInstance().getRootDomain())) {
                            // Commits an in-place rename. The tree cell editor below lets only
                            // domain nodes be edited, so the cast holds and the new text becomes
                            // the domain title.
                            public void valueForPathChanged(TreePath path, Object newValue) {
                                BibBrowserDomainNode domain = (BibBrowserDomainNode) path.getLastPathComponent();
                                domain.getInnerObject().setTitle((String) newValue);
                            }
                        })
                )),
                new CompactTitlePanel("Selected Item", createBottomPanel())
        ), BorderLayout.CENTER);
        // fieldTable now exists because createBottomPanel ran while the split pane was built.
        // selectedObject is still null, so the table starts disabled.
        updateRightPanelAccessibility();

        tree.setShowsRootHandles(true);
        tree.setEditable(true);
        // The database root domain is hidden; its subdomains show as top-level rows with their own
        // expand handles.
        tree.setRootVisible(false);
        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                treeSelectionChanged();
            }
        });
        tree.setCellRenderer(createTreeRenderer());
        tree.setCellEditor(new SimpleTreeCellEditor(tree) {
            @Override
            public boolean isCellEditable(EventObject event) {
                Object node = null;
                // For a mouse event, the node under the pointer decides whether editing may start;
                // with no event (editing started from code), the selected path is used instead.
                TreePath path = event != null ? tree.getPathForLocation(((MouseEvent) event).getX(), ((MouseEvent) event).getY()) : tree.getSelectionPath();
                if (path != null) {
                    node = path.getLastPathComponent();
                }
                // Only domains can be renamed, and a mouse gesture must be at least a double
                // click, so a single click still just selects.
                return super.isCellEditable(event) && node instanceof BibBrowserDomainNode && (event == null || !(event instanceof MouseEvent) || ((MouseEvent) event).getClickCount() > 1);
            }
        });
        tree.expandRow(0);
        tree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteSelectedNodes();
                }
            }
        });

        getContentPane().add(createCloseButtonPanel(), BorderLayout.PAGE_END);

        // Saved sizes are restored before pack so that pack lays out around them.
        OptionsCache.restoreSize(tree);
        OptionsCache.restoreSize(fieldTable);
        pack();

        installListener();
    }

    /**
     * Static, so any tree of these nodes can use it. A node's toString is markup (record titles
     * carry a code tag for the type), which is parsed into a Paragraph; a null value becomes an
     * empty paragraph.
     */
    public static TreeCellRenderer createTreeRenderer() {
        return new RichFieldTreeRenderer() {
            protected Paragraph getCellParagraph(Object value) {
                if (value == null) {
                    return Paragraph.createEmptyParagraph();
                }
                String markup = value.toString();
                return markup != null ? Paragraph.fromMarkup(markup) : Paragraph.createEmptyParagraph();
            }
        };
    }

    private JPanel createBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout(2, 2));
        panel.add(new JScrollPane(this.fieldTable = new BibBrowserTable(tableModel = new BibBrowserTableModel())), BorderLayout.CENTER);

        // This pane is never shown: it only measures the preferred height of two lines of text,
        // and that height is given to the description pane.
        JTextPane measure = new JTextPane();
        measure.setText("first\r\nsecond");
        panel.add(new JScrollPane(labelPane = new JTextPane()), BorderLayout.PAGE_END);
        labelPane.setOpaque(false);
        labelPane.setPreferredSize(measure.getPreferredSize());

        return panel;
    }

    private void installListener() {
        modelListener = new BibDatabaseListener() {
            // Only acts when the parent domain's node exists and its children are already loaded;
            // an unloaded domain picks the new entity up later in getChildren. Child lists hold
            // subdomains first and records after them, so a record index counted among domain
            // items is shifted by the number of subdomains. Example: with 2 subdomains, a record
            // added at items index 0 lands at list index 2.
            public void entityAdded(BibDomain domain, int index, BibEntity item) {
                BibBrowserDomainNode domainNode = (BibBrowserDomainNode) findEntityNode(domain);
                if (domainNode == null || domainNode.list == null) {
                    return;
                }
                BibBrowserNode node;
                if (item instanceof BibDomain) {
                    node = new BibBrowserDomainNode(domainNode, (BibDomain) item);
                } else {
                    node = new BibBrowserRecordNode(domainNode, (BibRecord) item);
                    index += domain.getSubdomains().size();
                }
                domainNode.list.add(index, node);
                treeModel.fireItemAdded(domainNode, index, node);
            }

            // Finds the removed child by identity in the loaded list, then uses that same position
            // both to remove it and to report it to the tree.
            public void entityRemoved(BibDomain domain, int index, BibEntity item) {
                BibBrowserDomainNode domainNode = (BibBrowserDomainNode) findEntityNode(domain);
                if (domainNode == null || domainNode.list == null) {
                    return;
                }
                int i;
                for (i = 0; i < domainNode.list.size() && domainNode.list.get(i).getEntity() != item; i++) {
                }
                treeModel.fireItemRemoved(domainNode, i, domainNode.list.remove(i));
            }

            // For a record, the superordinate record is refreshed first, recursively up its chain,
            // and the cached title is cleared so toString builds it again. A node is only reported
            // changed if it has been loaded.
            public void entityChanged(BibEntity item) {
                BibBrowserNode node = findEntityNode(item);
                if (node instanceof BibBrowserRecordNode) {
                    BibBrowserRecordNode itemNode = (BibBrowserRecordNode) node;

                    BibRecord superItem = itemNode.item.getSuperordinate();
                    if (superItem != null) {
                        entityChanged(superItem);
                    }
                    itemNode.title = null;
                }
                if (node != null) {
                    treeModel.fireNodeChanged(node);
                }
            }
        };
        // The database is a shared instance, so this registration outlives the dialog unless
        // dispose removes it.
        BibDatabase.getInstance().addBibDatabaseListener(modelListener);
    }

    /**
     * Handles the Delete key in the field table. A row is either cleared and kept, or removed from
     * the table, and author/editor rows are renumbered afterwards.
     */
    protected void deleteSelectedRows() {
        int[] rows = fieldTable.getSelectedRows();
        ArrayList<Integer> removedRows = new ArrayList<Integer>();
        ArrayList<Integer> changedRows = new ArrayList<Integer>();
        boolean renumberingNeeded = false;

        // getSelectedRows gives ascending indices, so removedRows ends up ascending, which the
        // removal loop at the end relies on.
        for (int row : rows) {
            FieldValue value = fields.get(row);
            BibRecord item = value.item;
            String key = value.getName();
            // The type, superordinate and language rows can never be deleted.
            if (key.equals("type") || key.equals("in") || key.equals("language")) {
                continue;
            }
            // Clearing the label only removes the user id; the row stays in the table.
            if (key.equals("label")) {
                changedRows.add(row);
                item.setUserId(null);
                continue;
            }
            // A numbered author/editor row leaves the table when its field is outside the type's
            // spec, when the record holds more than one value, or when it is a later slot with no
            // value. The last remaining slot of a spec field stays as an empty row. The value
            // count is read before the value is removed.
            if (key.startsWith("author") || key.startsWith("editor")) {
                String bareKey = BibRecord.getBareFieldName(key);
                if (!item.getType().getSpec().containsField(bareKey) || item.getFieldCount(bareKey) > 1 || BibRecord.getFieldIndex(key) != 0 && item.getValue(key) == null) {
                    removedRows.add(row);
                } else {
                    changedRows.add(row);
                }
                if (item.getValue(key) != null) {
                    item.removeValue(key);
                }

                renumberingNeeded = true;
                continue;
            }
            // A field in the spec keeps an empty row after deletion; a field outside the spec
            // disappears from the table.
            if (!item.getType().getSpec().containsField(key)) {
                removedRows.add(row);
            } else {
                changedRows.add(row);
            }
            item.removeValue(key);
        }

        // Walks the rows that remain and numbers each consecutive run of the same multi-field from
        // 0. Removed rows are skipped, so a run continues across them. Example: author0, author1,
        // author2 with author1 removed leaves author0 and author2, which become author0 and
        // author1.
        if (renumberingNeeded) {
            int prevIndex = 0;
            String prevMultiName = null;
            int row = 0;
            for (FieldValue value : fields) {
                if (!removedRows.contains(row)) {
                    String fieldName = value.getName();
                    if (BibRecord.isMultiFieldName(fieldName)) {
                        String bareFieldName = BibRecord.getBareFieldName(fieldName);
                        int index;
                        if (bareFieldName.equals(prevMultiName)) {
                            index = prevIndex + 1;
                        } else {
                            index = 0;
                        }
                        ((DatabaseFieldValue) value).fieldName = bareFieldName + index;
                        prevMultiName = bareFieldName;
                        prevIndex = index;
                    } else {
                        prevMultiName = null;
                    }
                }
                row++;
            }
        }

        // Changed rows are reported before any removal, while their indices are still valid.
        tableModel.fireRowsChanged(ArrayUtils.toIntArray(changedRows));

        // Removing from the highest index down keeps the lower indices still in removedRows valid.
        for (int i = removedRows.size() - 1; i >= 0; i--) {
            int row = removedRows.get(i);
            fields.remove(row);
            tableModel.fireRowDeleted(row);
        }
    }

    /**
     * An anonymous Runnable holds the selected paths and the message counters for this one call; a
     * fresh instance is made each time, so the counters start at 0.
     */
    protected void deleteSelectedNodes() {
        new Runnable() {
            private TreePath[] paths;

            public void run() {
                paths = tree.getSelectionPaths();
                if (paths == null || paths.length == 0) {
                    return;
                }
                if (JOptionPane.showConfirmDialog(BibBrowserDialog.this, getDeleteNodesMessage(), "Delete Records", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
                // After deletion, the parent of the first selected node is selected.
                TreePath toSelect = paths[0].getParentPath();
                // Only the outermost selected entities are destroyed, so a child whose ancestor is
                // also selected is not destroyed a second time.
                for (BibEntity entity : getRootEntitiesList()) {
                    entity.destroy();
                }
                TreeUtils.scrollToAndSelect(tree, toSelect);
            }

            // Collects the selected entities, then drops any entity whose parent chain reaches
            // another selected entity.
            private HashSet<BibEntity> getRootEntitiesList() {
                HashSet<BibEntity> rootEntities = new HashSet<BibEntity>();
                for (TreePath path : paths) {
                    rootEntities.add(((BibBrowserNode) path.getLastPathComponent()).getEntity());
                }
                for (Iterator<BibEntity> it = rootEntities.iterator(); it.hasNext(); ) {
                    BibEntity entity = it.next();
                    if (hasAncestor(entity, rootEntities)) {
                        it.remove();
                    }
                }
                return rootEntities;
            }

            // Climbs the parent chain until a parent is in the set or the top is reached (parent
            // null).
            private boolean hasAncestor(BibEntity entity, HashSet<BibEntity> rootEntities) {
                if (entity.getParent() == null) {
                    return false;
                }
                if (rootEntities.contains(entity.getParent())) {
                    return true;
                }
                return hasAncestor(entity.getParent(), rootEntities);
            }

            int domains;
            int items;

            // Counts the domains and records that will disappear: each selected record counts
            // once, and each selected domain counts itself plus everything below it.
            private String getDeleteNodesMessage() {
                for (TreePath path : paths) {
                    scan((BibBrowserNode) path.getLastPathComponent());
                }
                return MessageFormat.format("Are you sure you want to delete {0} domain(s) and {1} record(s)?", domains, items);
            }

            private void scan(BibBrowserNode node) {
                if (node instanceof BibBrowserRecordNode) {
                    items++;
                } else {
                    scan(((BibBrowserDomainNode) node).domain);
                }
            }

            // A domain adds 1 to the domain count and the number of its own items to the record
            // count, then recurses into each subdomain.
            private void scan(BibDomain domain) {
                domains++;
                items += domain.getItems().size();
                for (BibDomain subDomain : domain.getSubdomains()) {
                    scan(subDomain);
                }
            }
        }.run();
    }

    /**
     * The chooser starts from the path last saved under the key "dump". The new path is saved only
     * after the dump succeeds; an IOException is shown to the user instead.
     */
    protected void dump() {
        JFileChooser chooser = OptionsCache.createFileChooser(getClass(), "dump");
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                String path = chooser.getSelectedFile().getAbsolutePath();
                BibDatabase.getInstance().dump(path);
                OptionsCache.put(getClass(), "dump", path);
            } catch (IOException e) {
                ProgressDialog.reportException(this, e);
            }
        }
    }

    /**
     * With no selection this returns the root domain; with a record selected it returns the
     * record's parent domain. New groups and items are created in this domain.
     */
    private BibBrowserDomainNode getSelectedDomainNode() {
        TreePath path = tree.getSelectionPath();
        if (path == null) {
            return (BibBrowserDomainNode) tree.getModel().getRoot();
        }
        BibBrowserNode node = (BibBrowserNode) path.getLastPathComponent();
        return node instanceof BibBrowserDomainNode ? (BibBrowserDomainNode) node : node.getParent();
    }

    protected void newGroup() {
        BibDomain domain = new BibDomain("New Group");
        BibBrowserDomainNode selected = getSelectedDomainNode();
        // Expanding first makes the tree load the domain's children, so that the list exists when
        // the new domain arrives; findEntityNode does not force loading and would otherwise return
        // null here.
        tree.expandPath(TreeUtils.makePath(selected));
        selected.domain.getSubdomains().add(domain);
        // Starts in-place editing of the new domain's title straight away.
        TreeUtils.edit(tree, findEntityNode(domain));
    }

    protected BibRecord newItem() {
        return newItem(BibType.article, getSelectedDomainNode(), true);
    }

    /**
     * Creates a record of the given type in the parent domain. A title placeholder is set when the
     * type has a title field, and the language is set to "en". select is false when a
     * superordinate is created from the field table, so the tree selection, and with it the table,
     * stays as it is.
     */
    protected BibRecord newItem(BibType type, BibBrowserDomainNode parent, boolean select) {
        BibRecord item = new BibRecord(null, type);
        parent.domain.getItems().add(item);

        if (type.getSpec().containsField("title")) {
            item.setValue("title", "title");
        }
        item.setValue("language", "en");

        if (select) {
            TreeUtils.scrollToAndSelect(tree, findEntityNode(item));
        }
        return item;
    }

    protected void addItems() {
        // The Add button is enabled only when every selected node is a record (pathsAreRecords),
        // so the cast holds.
        returnValue = CollectionUtils.transformArray(tree.getSelectionPaths(), new CollectionUtils.Transformer<TreePath, BibRecord>() {
            public BibRecord transform(TreePath value) {
                return ((BibBrowserRecordNode) value.getLastPathComponent()).item;
            }
        }, BibRecord.class);
        endDialog(MyDialog.OK);
    }

    /**
     * Runs on every tree selection change. It refreshes selectedObject, the three buttons, whether
     * the table is enabled and the table rows, in that order.
     */
    protected void treeSelectionChanged() {
        selectedObject = null;
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null && paths.length == 1) {
            selectedObject = ((BibBrowserNode) paths[0].getLastPathComponent()).getInnerObject();
        }
        buttonNewGroup.setEnabled(selectedObject != null);
        buttonNewItem.setEnabled(selectedObject != null);
        buttonAddItems.setEnabled(pathsAreRecords());

        updateRightPanelAccessibility();
        updateTableModel();
    }

    /**
     * False for an empty selection, and also as soon as one selected node is a domain.
     */
    private boolean pathsAreRecords() {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null || paths.length == 0) {
            return false;
        }
        for (TreePath path : paths) {
            if (!(path.getLastPathComponent() instanceof BibBrowserRecordNode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds all rows from scratch; when no single record is selected, the table becomes empty.
     */
    private void updateTableModel() {
        fields.clear();
        if (selectedObject instanceof BibRecord) {
            addFields((BibRecord) selectedObject, true);
        }
        tableModel.fireTableChanged();
    }

    /**
     * Adds rows in this order: type and label (root record only), required fields, optional
     * fields, any other keys the record holds, and finally the superordinate row, followed
     * recursively by the superordinate's own fields with root false.
     */
    private void addFields(BibRecord item, final boolean root) {
        BibTypeEntry spec = item.getType().getSpec();
        int start = fields.size();
        if (root) {
            fields.add(new FieldValue(item) {
                protected String getName() {
                    return "type";
                }

                @Override
                protected Object getValue() {
                    return item.getType();
                }

                @Override
                protected boolean isBold() {
                    return true;
                }

                @Override
                public void updateValue(Object value) {
                    // The set of rows depends on the type, so the table is rebuilt right after the
                    // type changes.
                    item.setType((BibType) value);
                    updateTableModel();
                }
            });
            fields.add(new FieldValue(item) {
                protected String getName() {
                    return "label";
                }

                @Override
                protected Object getValue() {
                    return item.getUserId();
                }

                public void updateValue(Object value) {
                    // The field editor hands back a Paragraph; only its plain text is stored as
                    // the user id.
                    item.setUserId(((Paragraph) value).getText());
                }
            });
        }
        for (String field : spec.getRequiredFields()) {
            addField(item, field, root);
        }
        for (String field : spec.getOptionalFields()) {
            addField(item, field, root);
        }

        // The duplicate check looks only at rows added for this record (from start onward), so a
        // superordinate may show the same key as its child.
        for (String key : item.allKeys()) {
            if (!containsKey(new ArrayList<FieldValue>(fields.subList(start, fields.size())), key)) {
                addField(item, key, root);
            }
        }
        if (spec.getSuperordinate() != null) {
            fields.add(new FieldValue(item) {
                protected String getName() {
                    return "in";
                }

                @Override
                public String getHumanReadableName() {
                    // Rows of a superordinate get its type code as a prefix, so they can be told
                    // apart from the root record's rows.
                    return (root ? "" : "[<code>" + item.getType().getCode() + "</code>] ") + super.getHumanReadableName();
                }

                protected Object getValue() {
                    BibRecord superItem = item.getSuperordinate();
                    return superItem != null ? superItem.getType().getTitle(getLocale()) : null;
                }

                // NEW creates a superordinate of the required type in the record's own domain;
                // force loads any unloaded domain nodes on the way. BROWSE opens the locator and
                // changes nothing if it returns null. Any other value is ignored.
                public void updateValue(Object value) {
                    BibType superType = item.getType().getSpec().getSuperordinate().getType();
                    if (value == NEW) {
                        item.setSuperordinate(newItem(superType, findEntityNode(treeModel.getRoot(), item, true).getParent(), false));
                        updateTableModel();
                    } else if (value == BROWSE) {
                        BibRecord zuper = BibBrowserLocateBibRecord.locateSuperordinate(BibBrowserDialog.this, superType, item.getParent());
                        if (zuper != null) {
                            item.setSuperordinate(zuper);
                            updateTableModel();
                        }
                    }
                }
            });
            BibRecord superItem = item.getSuperordinate();
            if (superItem != null) {
                addFields(superItem, false);
            }
        }
    }

    /**
     * Compares row names exactly, so a numbered row such as author0 matches only the key author0.
     */
    private boolean containsKey(ArrayList<FieldValue> fields, String key) {
        for (FieldValue value : fields) {
            if (value.getName().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * author and editor are multi-fields, so they expand into numbered rows instead of one row.
     */
    private void addField(BibRecord item, String field, boolean root) {
        if (!field.equals("author") && !field.equals("editor")) {
            fields.add(new DatabaseFieldValue(item, field, root));
        } else {
            addFields(item, field, root);
        }
    }

    private void addFields(BibRecord item, String field, boolean root) {
        // Always at least one row, so an empty multi-field can still be typed into. Example: 3
        // authors give author0, author1 and author2; no author gives only author0.
        int count = Math.max(1, item.getFieldCount(field));
        for (int i = 0; i < count; i++) {
            fields.add(new DatabaseFieldValue(item, field + i, root));
        }
    }

    /**
     * The table is enabled only while a single record is selected.
     */
    private void updateRightPanelAccessibility() {
        fieldTable.setEnabled(selectedObject instanceof BibRecord);
    }

    @Override
    public void dispose() {
        OptionsCache.saveSize(tree);
        OptionsCache.saveSize(fieldTable);
        // Unregisters from the shared database so that it stops calling back into this closed
        // dialog.
        BibDatabase.getInstance().removeBibDatabaseListener(modelListener);
        super.dispose();
    }

    /**
     * Tree node that wraps one database entity; parent is null only for the root node.
     */
    static abstract class BibBrowserNode implements MyTreeNode<BibBrowserNode>, IconProvider {
        private BibBrowserDomainNode parent;

        protected BibBrowserNode(BibBrowserDomainNode parent) {
            this.parent = parent;
        }

        abstract Object getInnerObject();

        public BibBrowserDomainNode getParent() {
            return parent;
        }

        public abstract BibEntity getEntity();

        public TreePath getPath() {
            return TreeUtils.makePath(this);
        }
    }

    static class BibBrowserDomainNode extends BibBrowserNode {
        private BibDomain domain;
        /**
         * Child nodes, built on first call of getChildren. null means "not loaded yet", which the
         * database listener and findEntityNode check before using it.
         */
        private ArrayList<BibBrowserNode> list;
        /**
         * When set, only records of this type are listed, and the filter is passed on to every
         * subdomain node; the two-argument constructor leaves it null, which lists all records.
         */
        private BibType type;

        public BibBrowserDomainNode(BibBrowserDomainNode parent, BibDomain domain) {
            super(parent);
            this.domain = domain;
        }

        public BibBrowserDomainNode(BibBrowserDomainNode parent, BibDomain domain, BibType type) {
            super(parent);
            this.domain = domain;
            this.type = type;
        }

        public String toString() {
            return domain.getTitle();
        }

        public BibDomain getInnerObject() {
            return domain;
        }

        /**
         * Subdomains come first and records after them; entityAdded depends on this order when it
         * shifts record indices.
         */
        public List<BibBrowserNode> getChildren() {
            if (list == null) {
                list = new ArrayList<BibBrowserNode>();
                for (BibDomain subDomain : domain.getSubdomains()) {
                    list.add(new BibBrowserDomainNode(this, subDomain, type));
                }
                for (BibRecord item : domain.getItems()) {
                    if (type != null && item.getType() != type) continue;
                    list.add(new BibBrowserRecordNode(this, item));
                }
            }
            return list;
        }

        public Icon getIcon() {
            return ResourceManager.getIcon("folder.png", getClass());
        }

        public BibDomain getEntity() {
            return domain;
        }
    }

    /**
     * Walks from the entity up its parent chain to the database root, then back down, matching
     * child nodes by identity. The database root domain maps to root. Without force, an unloaded
     * domain anywhere on the way gives null; with force, its children are loaded.
     */
    public static BibBrowserNode findEntityNode(BibBrowserNode root, BibEntity entity, boolean force) {
        if (entity == null) {
            return null;
        }
        if (entity == BibDatabase.getInstance().getRootDomain()) {
            return root;
        }
        BibDomain parent = entity.getParent();
        BibBrowserDomainNode parentNode = (BibBrowserDomainNode) findEntityNode(root, parent, force);
        if (parentNode == null) {
            return null;
        }
        if (parentNode.list == null) {
            if (!force) {
                return null;
            }
            parentNode.getChildren();
        }
        for (BibBrowserNode node : parentNode.list) {
            if (node.getEntity() == entity) {
                return node;
            }
        }
        return null;
    }

    /**
     * Looks only in child lists that are already loaded; see the static version.
     */
    public BibBrowserNode findEntityNode(BibEntity entity) {
        return findEntityNode(treeModel.getRoot(), entity, false);
    }

    static class BibBrowserRecordNode extends BibBrowserNode {
        private BibRecord item;
        private String title;

        public BibBrowserRecordNode(BibBrowserDomainNode parent, BibRecord item) {
            super(parent);
            this.item = item;
        }

        public List<BibBrowserNode> getChildren() {
            return Collections.emptyList();
        }

        /**
         * The title is cached until it is cleared. Without a title value, the record's English
         * paragraph text is used instead, and the type code is put in front in a code tag that the
         * tree renderer parses.
         */
        public String toString() {
            if (title == null) {
                String itemTitle = item.getValue("title");
                if (itemTitle == null) {
                    itemTitle = item.getParagraphText(Locale.ENGLISH);
                }
                title = "[<code>" + item.getType().getCode() + "</code>] " + itemTitle;
            }
            return title;
        }

        public void invalidateTitle() {
            title = null;
        }

        public BibRecord getInnerObject() {
            return item;
        }

        public Icon getIcon() {
            return null;
        }

        public BibEntity getEntity() {
            return item;
        }
    }

    private class BibBrowserTree extends DragDropTree {
        public BibBrowserTree(TreeModel model) {
            super(model, null);

            setMultiSelectionDragEnabled(true);
            setDropListener(new BibBrowserTreeDropListener());
        }

        /**
         * dragSource is the array of dragged nodes; the first one is found again at its new place
         * and selected.
         */
        public void afterDrop(Object dragSource) {
            TreeUtils.scrollToAndSelect(this, findEntityNode(((BibBrowserNode) ((Object[]) dragSource)[0]).getEntity()));
        }

    }

    /**
     * The ordinals are the column indices: field is 0 and value is 1.
     */
    private static enum Columns {
        field,
        value
    }

    /**
     * One row of the field table, bound to a record. Subclasses supply the row name, the current
     * value and how an edit is written back.
     */
    private abstract class FieldValue {
        protected BibRecord item;

        public FieldValue(BibRecord item) {
            this.item = item;
        }

        public String toString() {
            return getName() + ": " + getValue();
        }

        protected abstract String getName();

        /**
         * The numeric suffix is stripped before lookup, so author0 and author1 share one label.
         * Tags nest with the error span outermost: a required field with no value comes out as
         * span, then b, then the label.
         */
        public String getHumanReadableName() {
            String s = localizable.s(BibRecord.getBareFieldName(getName()));
            if (isBold()) {
                s = "<b>" + s + "</b>";
            }
            if (isItalic()) {
                s = "<i>" + s + "</i>";
            }
            if (getError()) {
                s = "<span class=\"error\">" + s + "</span>";
            }
            return s;
        }

        protected abstract Object getValue();

        /**
         * Bold takes precedence over italic, as in getHumanReadableName.
         */
        public Font getNameFont(Font font) {
            if (isBold()) {
                return font.deriveFont(Font.BOLD);
            } else if (isItalic()) {
                return font.deriveFont(Font.ITALIC);
            } else {
                return font;
            }
        }

        protected boolean isBold() {
            return false;
        }

        protected boolean isItalic() {
            return false;
        }

        public boolean getError() {
            return false;
        }

        public abstract void updateValue(Object value);
    }

    /**
     * A row backed directly by one record key; fieldName carries the slot number for author/editor
     * rows.
     */
    private class DatabaseFieldValue extends FieldValue {
        private String fieldName;
        /**
         * false for rows that belong to a superordinate record.
         */
        private boolean root;

        public DatabaseFieldValue(BibRecord item, String fieldName, boolean root) {
            super(item);
            this.fieldName = fieldName;
            this.root = root;
        }

        @Override
        public String getHumanReadableName() {
            String name = super.getHumanReadableName();
            if (!root) {
                name = "[<code>" + getType().getCode() + "</code>] " + name;
            }
            return name;
        }

        public String getName() {
            return fieldName;
        }

        /**
         * The language value is turned into a Locale, which the value renderer and the language
         * editor expect.
         */
        public Object getValue() {
            String value = item.getValue(fieldName);
            if (fieldName.equals("language")) {
                return StringUtils.getLocale(value);
            }
            return value;
        }

        /**
         * Italic marks a key that is neither required nor optional for the record's type, that is,
         * one outside its spec.
         */
        protected boolean isItalic() {
            return !isBold() && !getType().getSpec().getOptionalFields().contains(BibRecord.getBareFieldName(fieldName));
        }

        private BibType getType() {
            return item.getType();
        }

        protected boolean isBold() {
            return getType().getSpec().getRequiredFields().contains(BibRecord.getBareFieldName(fieldName));
        }

        @Override
        public boolean getError() {
            // Flags a required field that has no value.
            return getType().getSpec().getRequiredFields().contains(BibRecord.getBareFieldName(fieldName)) && item.getValue(fieldName) == null;
        }

        public void updateValue(Object value) {
            item.setValue(fieldName, String.valueOf(value));
        }
    }

    /**
     * Both columns return the whole FieldValue for a row; the renderers decide whether to show its
     * name or its value.
     */
    private class BibBrowserTableModel extends SimpleTableModel<FieldValue> {
        public BibBrowserTableModel() {
            super("Field", "Value");
        }

        public FieldValue getValueAt(int rowIndex, int columnIndex) {
            return fields.get(rowIndex);
        }

        public int getRowCount() {
            return fields.size();
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == Columns.value.ordinal();
        }

        /**
         * Writing past the record's current number of author/editor values moves the edit back to
         * the first free slot, so the values stay without gaps. Example: one author and rows
         * author0 to author3; editing author3 gives 3 > 1, so the edit moves back 2 rows to
         * author1.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            FieldValue fieldValue = fields.get(rowIndex);
            String bareField = BibRecord.getBareFieldName(fieldValue.getName());
            if (bareField.equals("author") || bareField.equals("editor")) {
                int count = BibRecord.getFieldIndex(fieldValue.getName());
                if (count > fieldValue.item.getFieldCount(bareField)) {
                    rowIndex -= count - fieldValue.item.getFieldCount(bareField);
                    fieldValue = fields.get(rowIndex);
                }
            }
            fieldValue.updateValue(aValue);
            tableModel.fireRowUpdated(rowIndex);
        }
    }

    /**
     * BROWSE and NEW are sentinel choices for the superordinate combo box; updateValue compares
     * them by identity.
     */
    private static final TitleProvider BROWSE = new TitleProvider() {
        public String getTitle(Locale locale) {
            return MyLocalizable.s(BibBrowserDialog.class, locale, "browse") + "...";
        }
    };

    private static final TitleProvider NEW = new TitleProvider() {
        public String getTitle(Locale locale) {
            return MyLocalizable.s(BibBrowserDialog.class, locale, "new") + "...";
        }
    };

    private class BibBrowserTable extends MyTable {
        public BibBrowserTable(TableModel model) {
            super(model);
            // The grid color is blended a quarter of the way toward the background; the
            // superordinate row uses it as its background so that it separates the superordinate's
            // fields.
            setGridColor(new ColorVector(getGridColor()).combine(getBackground(), 0.25).getAsColor());
            setShowGrid(true);

            getColumnModel().getColumn(Columns.field.ordinal()).setCellRenderer(new RichFieldTableRenderer() {
                protected Paragraph getCellParagraph(Object value) {
                    return value instanceof FieldValue ? Paragraph.fromMarkup(((FieldValue) value).getHumanReadableName()) : Paragraph.createEmptyParagraph();
                }

                @Override
                protected Color getCellBackground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    return !isSelected && value instanceof FieldValue && ((FieldValue) value).getName().equals("in") ? table.getGridColor() : null;
                }
            });
            getColumnModel().getColumn(Columns.value.ordinal()).setCellRenderer(new RichFieldTableRenderer() {
                // The value can be a markup string, a TitleProvider (a type or a sentinel), or a
                // Locale for the language row; any other type throws.
                protected Paragraph getCellParagraph(Object value, int row, int column) {
                    if (!(value instanceof FieldValue)) {
                        return Paragraph.createEmptyParagraph();
                    }
                    Object fieldValue = ((FieldValue) value).getValue();
                    if (fieldValue == null) {
                        return Paragraph.createEmptyParagraph();
                    } else if (fieldValue instanceof String) {
                        return Paragraph.fromMarkup((String) fieldValue);
                    } else if (fieldValue instanceof TitleProvider) {
                        return Paragraph.fromMarkup(((TitleProvider) fieldValue).getTitle(getLocale()));
                    } else if (fieldValue instanceof Locale) {
                        return Paragraph.fromMarkup(((Locale) fieldValue).getDisplayName(getLocale()));
                    } else {
                        throw new IllegalArgumentException();
                    }
                }

                @Override
                protected Color getCellBackground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    return !isSelected && value instanceof FieldValue && ((FieldValue) value).getName().equals("in") ? table.getGridColor() : null;
                }
            });

            // The event is consumed so that the table does not handle Delete itself as well.
            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        deleteSelectedRows();
                        e.consume();
                    }
                }
            });
            getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateTitle();
                }
            });
        }

        /**
         * The table passes in the whole FieldValue, so the editor unwraps it to the current type,
         * which the combo box then selects.
         */
        private DefaultCellEditor typeEditor = new DefaultCellEditor(createComboBox()) {
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                return super.getTableCellEditorComponent(table, ((FieldValue) value).getValue(), isSelected, row, column);
            }
        };

        private SelectLanguageTableEditor languageEditor = new SelectLanguageTableEditor() {
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                return super.getTableCellEditorComponent(table, ((FieldValue) value).getValue(), isSelected, row, column);
            }
        };

        /**
         * Lists every BibType, 25 visible at a time.
         */
        private JComboBox createComboBox() {
            JComboBox box = new JComboBox<BibType>(BibType.values());
            box.setMaximumRowCount(25);
            box.setRenderer(new SimpleListCellRenderer());
            return box;
        }

        private FieldEditor fieldEditor = new FieldEditor();

        /**
         * Rich-text editor for ordinary fields. On author/editor rows it can add more slots,
         * either by dragging a grid size in the chooser or by pressing comma.
         */
        private class FieldEditor extends RichFieldTableEditor {
            /**
             * Set from the row being edited; the drag chooser is active only while it is true.
             */
            private boolean extensible;
            private int row;

            public FieldEditor() {
                new DragArrayChooser(this, new Conditional() {
                    public boolean evaluate() {
                        return FieldEditor.this.extensible;
                    }
                }) {
                    public String getFormat() {
                        // The field name is taken from the row being edited, with its numeric
                        // suffix removed.
                        return "Insert {1} " + MyLocalizable.s(BibType.class, getLocale(), BibRecord.getBareFieldName(fields.get(FieldEditor.this.row).getName())) + " field(s)";
                    }

                    @Override
                    protected void dragFinished() {
                        extendField(getGridSize().height);
                    }
                };
                addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (!e.isConsumed() && e.getKeyCode() == KeyEvent.VK_COMMA) {
                            // The check on isConsumed keeps one comma from being handled twice.
                            extendField(1);
                            e.consume();
                        }
                    }
                });
            }

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                FieldValue fieldValue = fields.get(row);
                String fieldName = BibRecord.getBareFieldName(fieldValue.getName());
                extensible = fieldName.equals("author") || fieldName.equals("editor");
                this.row = row;
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }

            protected Paragraph getCellParagraph(Object value) {
                // Every row that reaches this editor holds a string value or none (a null value
                // gives an empty paragraph).
                String text = (String) ((FieldValue) value).getValue();
                return text != null ? Paragraph.fromMarkup(text) : Paragraph.createEmptyParagraph();
            }
        }

        /**
         * Editing is stopped first so that the current value is saved. The loop then walks to the
         * end of the run of rows with the same field, counting the slot number, and the new
         * numbered rows go right after it. Example: with author0 selected and author1 after it,
         * the loop stops with index 2, so inserting 2 rows adds author2 and author3. Editing then
         * starts on the first new row's value cell.
         */
        private void extendField(int size) {
            if (size == 0) {
                return;
            }
            getCellEditor().stopCellEditing();
            int row = getSelectedRow();
            DatabaseFieldValue field = (DatabaseFieldValue) fields.get(row);
            String fieldName = BibRecord.getBareFieldName(field.getName());
            int index = BibRecord.getFieldIndex(field.getName());
            while (row < tableModel.getRowCount() && BibRecord.getBareFieldName(fields.get(row).getName()).equals(fieldName)) {
                row++;
                index++;
            }
            for (int i = 0; i < size; i++) {
                fields.add(row + i, new DatabaseFieldValue(field.item, fieldName + (index + i), field.root));
            }
            tableModel.fireRowsInserted(row, row + size - 1);
            TableUtils.editCell(this, row, 1);
        }

        private DefaultCellEditor chainEditor = new DefaultCellEditor(new MyComboBox(new Object[] {NEW, BROWSE})) {
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                return super.getTableCellEditorComponent(table, ((FieldValue) value).getValue(), isSelected, row, column);
            }
        };

        /**
         * The editor is chosen by the row's name: a type combo, a language picker, the
         * superordinate combo with the new/browse choices, or the rich-text field editor.
         */
        public TableCellEditor getCellEditor(int row, int column) {
            FieldValue value = fields.get(row);
            if (value.getName().equals("type")) {
                return typeEditor;
            } else if (value.getName().equals("language")) {
                return languageEditor;
            } else if (value.getName().equals("in")) {
                return chainEditor;
            } else {
                return fieldEditor;
            }
        }
    }

    /**
     * Looks up the description key as the field name plus "Title"; the type row uses the record's
     * type plus "Title". The caret goes back to 0 so the text shows from its start.
     */
    private void updateTitle() {
        int[] rows = fieldTable.getSelectedRows();
        if (rows != null && rows.length == 1) {
            String fieldName = BibRecord.getBareFieldName(fields.get(rows[0]).getName());
            if (fieldName.equals("type")) {
                labelPane.setText(localizable.s(fields.get(rows[0]).item.getType() + "Title"));
            } else {
                labelPane.setText(localizable.s(fieldName + "Title"));
            }
            labelPane.setCaretPosition(0);
        } else {
            labelPane.setText("");
        }
    }

    // ------------------------------------------------------- TEST ----------------------------------------------------

    public static void main(String[] args) {
        // Test launcher: runs the dialog in Czech with its own options file. setVisible blocks
        // because the dialog is modal, and the process exits once it closes.
        JComponent.setDefaultLocale(StringUtils.getLocale("cs"));
        MySwingUtils.initLookAndFeel();
        new OptionsCache(".test.xml");

        BibBrowserDialog dlg = new BibBrowserDialog();
        dlg.setLocale(StringUtils.getLocale("cs"));
        dlg.setVisible(true);
        System.exit(0);
    }
}
