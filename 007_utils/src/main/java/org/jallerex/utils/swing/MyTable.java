/*
 * Extends JTable with project-wide defaults, keyboard shortcuts and optional saving of column
 * widths. The constructors call init, which sets the grid colour and renderers, hides grid lines
 * and adds the Delete and Ctrl+Insert key handling. Column widths are read from OptionsCache on
 * the first doLayout after a key is registered and written back in disposed. setModel moves a
 * cancel-editing listener from the old model to the new one. copySelectedRows builds an aligned
 * plain-text table of the selected rows and hands it to a text provider. If the rich-document
 * classes load, that provider comes from them; otherwise a fallback puts the text on the
 * clipboard.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jallerex.utils.bitmap.ColorVector;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.jnlpSafe.JnlpManager;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TitleProvider;

public class MyTable extends JTable implements DisposeListener {
    /**
     * Set only by createListener and cleared by releaseListener. It has no initializer on purpose:
     * JTable's constructor already calls the overridden setModel, and an initializer would then
     * wipe out the listener registered there.
     */
    private TableModelListener listener;
    private boolean hasColumnHeader = true;
    /**
     * Prefix for the OptionsCache entries, one per column index. For example,
     * registerColumnWidthsCache(a.b.Foo.class) stores column 2 under "a.b.Foo.columnWidth2".
     */
    private String columnCacheKey;
    private boolean columnCacheUsed;

    public MyTable() {
        init();
    }

    public MyTable(TableModel model) {
        super(model);
        init();
    }

    /**
     * Saves each column's current width under the registered key plus its column index. Nothing is
     * saved when no key was registered.
     */
    @Override public void disposed() {
        if(columnCacheKey != null) {
            for(int i = 0; i < getColumnCount(); ++i) {
                OptionsCache.put(columnCacheKey+i, String.valueOf(getColumnModel().getColumn(i).getWidth()));
            }
        }
    }

    public void registerColumnWidthsCache(String key) {
        columnCacheKey = key;
    }

    public void registerColumnWidthsCache(Class clazz) {
        registerColumnWidthsCache(clazz.getName() + ".columnWidth");
    }

    public void setHasColumnHeader(boolean hasColumnHeader) {
        this.hasColumnHeader = hasColumnHeader;
    }

    @Override public void addNotify() {
        super.addNotify();
        // This runs after super.addNotify because JTable installs the header into an enclosing
        // scroll pane there. Clearing it earlier would be undone. The table sits in the pane's
        // viewport, so the pane is the grandparent.
        if(!hasColumnHeader && getParent().getParent() instanceof JScrollPane) {
            JScrollPane pane = (JScrollPane)getParent().getParent();
            pane.setColumnHeaderView(null);
        }
    }

    @Override public void doLayout() {
        // The flag makes the saved widths apply only on the first layout after registration. Later
        // layouts then keep any resizing the user has done. The column's current preferred width
        // is passed as the fallback value.
        if(columnCacheKey != null && !columnCacheUsed) {
            columnCacheUsed = true;
            for(int i = 0; i < getColumnCount(); ++i) {
                int w = OptionsCache.getInt(columnCacheKey + i, getColumnModel().getColumn(i).getPreferredWidth());
                getColumnModel().getColumn(i).setPreferredWidth(w);
            }
        }
        super.doLayout();
    }

    private void init() {
        // init runs from both constructors, after JTable's own setup.
        setGridColor(getMyGridColor());
        setDefaultRenderer(Object.class, new Renderer());
        getTableHeader().setDefaultRenderer(new HeaderRenderer());
        getTableHeader().updateUI();
        setShowGrid(false);
        setShowHorizontalLines(false);
        setShowVerticalLines(false);
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_DELETE) {
                    // On Delete, the value in model column 0 of each selected row is collected.
                    // The rows are removed only if canDelete agrees and the model is a
                    // ListTableModel. canDelete returns false here, so Delete does nothing unless
                    // a subclass overrides it.
                    final int rows[] = getSelectedRows();
                    if(rows == null || rows.length == 0) {
                        return;
                    }
                    Object objects[] = new Object[rows.length];
                    for(int i = 0; i < rows.length; ++i) {
                        objects[i] = getModel().getValueAt(rows[i], 0);
                    }
                    if(canDelete(objects) && getModel() instanceof ListTableModel) {
                        deleteRows(objects, rows);
                        e.consume();
                    }
                } else if(e.getKeyCode() == KeyEvent.VK_INSERT && e.isControlDown()) {
                    final int rows[] = getSelectedRows();
                    if(rows == null || rows.length == 0) {
                        return;
                    }
                    copySelectedRows(rows);
                    e.consume();
                }
            }
        });
    }

    public static Color getMyGridColor() {
        // Mixes Table.gridColor with Table.background through ColorVector.combine, using the
        // factor 0.25.
        return new ColorVector(UIManager.getColor("Table.gridColor")).combine(UIManager.getColor("Table.background"), 0.25).getAsColor();
    }

    protected void copySelectedRows(int[] rows) {
        // cells is keyed by (column, table row), with row -1 for the header. widths holds the
        // longest text length per column and is used to pad every column to the same width.
        Hashtable<IntPoint, String> cells = new Hashtable<IntPoint, String>();
        Hashtable<Integer, Integer> widths = new Hashtable<Integer, Integer>();
        int columns = getColumnCount();
        RichdocJTableTextProvider textProvider;
        Class<?> richTableRenderer = null;
        Method getCellParagraph = null, getText = null;
        // Any failure while loading the rich-document classes or their methods, such as a class
        // missing from the classpath, falls back to a provider. That provider ignores single cells
        // and sends only the final text to the clipboard.
        try {
            textProvider = (RichdocJTableTextProvider) Class.forName("org.jallerex.richDoc.swing.RichdocJTableTextProvider").newInstance();
            richTableRenderer = Class.forName("org.jallerex.richDoc.swing.RichFieldTableRenderer");
            getCellParagraph = richTableRenderer.getMethod("getCellParagraph", JTable.class, Object.class, Boolean.TYPE, Boolean.TYPE, Integer.TYPE, Integer.TYPE);
            getText = Class.forName("org.jallerex.richDoc.model.Paragraph").getMethod("getText");
        } catch(Throwable e) {
            textProvider = new RichdocJTableTextProvider() {
                @Override public void addCell(int column, int row, String text, Object para) {
                }

                @Override public void flush(String text) {
                    JnlpManager.getInstance().setClipboardContents(new StringSelection(text));
                }
            };
        }
        // r is the row number given to the text provider: 0 for the header, then 1, 2 and so on
        // for each copied row. It does not match the table row index used in cells.
        int r =0;
        for(int column = 0; column < columns; ++column) {
            String h = getColumnModel().getColumn(column).getHeaderValue().toString();
            cells.put(new IntPoint(column, -1), h);
            widths.put(column, h.length());
            textProvider.addCell(column, r, h, null);
        }
        ++r;
        for(int row : rows) {
            for(int column = 0; column < columns; ++column) {
                Object value = getValueAt(row, column);
                TableCellRenderer renderer = getCellRenderer(row, column);
                // The component is produced before the text is read. This matters because a
                // TitleProvider such as PanelTableCellRenderer records its text during this call,
                // and getTitle then returns it.
                Component c = renderer.getTableCellRendererComponent(this, value, false, false, row, column);
                String s;
                Object p = null;
                // Text sources are tried in a fixed order: the two Simple renderer types, the rich
                // renderer through reflection, TitleProvider, and finally the label text or
                // toString of the component. p stays null unless the rich renderer supplied a
                // paragraph.
                if(renderer instanceof SimpleTableCellRenderer) {
                    s = ((SimpleTableCellRenderer) renderer).getCellText(this, value, row, column);
                } else if(renderer instanceof SimpleTableCellRendererEditor) {
                    s = ((SimpleTableCellRendererEditor) renderer).getCellText(this, row, column, value);
                } else if(richTableRenderer != null && richTableRenderer.isInstance(renderer)) {
                    try {
                        p = getCellParagraph.invoke(renderer, this, value, false, false, row, column);
                        s = StringUtils.consolidateWhitespaces((String) getText.invoke(p));
                    } catch(Throwable e) {
                        // A rich cell whose paragraph cannot be read is copied as "?" instead of
                        // stopping the whole copy.
                        s = "?";
                        e.printStackTrace();
                    }
                } else if(renderer instanceof TitleProvider) {
                    s = ((TitleProvider)renderer).getTitle(getLocale());
                } else {
                    s = c instanceof JLabel ? ((JLabel) c).getText() : c.toString();
                }
                if(s == null) {
                    s = "";
                }
                textProvider.addCell(column, r, s, p);
                Integer w = widths.get(column);
                // For example, header "Name" (4) and cells "Alice" (5) and "Bo" (2) give width 5.
                // Each entry is then padded to that width.
                widths.put(column, w != null ? Math.max(w, s.length()) : s.length());
                cells.put(new IntPoint(column, row), s);
            }
            ++r;
        }
        final StringBuilder b = new StringBuilder();
        // The header row and the data rows are written in the same order in which they were
        // collected. Cells are separated by one space, and every line ends in CRLF.
        appendRow(cells, widths, columns, b, -1);
        for(int row : rows) {
            appendRow(cells, widths, columns, b, row);
        }
        textProvider.flush(b.toString());
    }

    private void appendRow(Hashtable<IntPoint, String> cells, Hashtable<Integer, Integer> widths, int columns, StringBuilder b, int row) {
        for(int column = 0; column < columns; ++column) {
            b.append(StringUtils.padRight(cells.get(new IntPoint(column, row)), widths.get(column)));
            if(column < columns - 1) {
                b.append(" ");
            }
        }
        b.append("\r\n");
    }

    /**
     * Hook for subclasses. It receives the column-0 model values of the selected rows, and
     * returning false blocks the Delete key.
     */
    protected boolean canDelete(Object[] objects) {
        return false;
    }

    /**
     * Passes the selected row indices to ListTableModel.removeRows. Callers have already checked
     * that the model is a ListTableModel.
     */
    protected void deleteRows(Object[] objects, int[] rows) {
        ListTableModel model = (ListTableModel) getModel();
        model.removeRows(rows);
    }

    /**
     * Disabling the table also releases any open editor through TableUtils. The background
     * switches between Table.background and TextField.disabledBackground.
     */
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(!enabled) {
            TableUtils.releaseEditor(this);
        }
        getTableHeader().setEnabled(enabled);
        setBackground(isEnabled() ? UIManager.getColor("Table.background") : UIManager.getColor("TextField.disabledBackground"));
    }

    /**
     * Derives the row height from the renderer by rendering a null value at cell (0,0) and adding
     * the row margin. For example, a preferred height of 16 with a margin of 1 gives 17-pixel
     * rows. Every later call resets the height again.
     */
    @Override public void setDefaultRenderer(Class columnClass, TableCellRenderer renderer) {
        super.setDefaultRenderer(columnClass, renderer);
        Component instance = null;
        if(renderer != null) {
            instance = renderer.getTableCellRendererComponent(this, null, false, false, 0, 0);
        }
        if(instance != null) {
            Dimension size = instance.getPreferredSize();
            setRowHeight(size.height + getRowMargin());
        }
    }

    public void registerDoubleClick(final Runnable r) {
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Only left-button clicks with a click count above 1 run the action.
                if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
                    r.run();
                    e.consume();
                }
            }
        });
    }

    /**
     * On double-click, ends the enclosing MyDialog with OK. Nothing happens if the table is not
     * inside one.
     */
    public void registerDoubleClick() {
        registerDoubleClick(new Runnable() {
            @Override public void run() {
                MyDialog dlg = MySwingUtils.getAncestorOfClass(MyTable.this, MyDialog.class);
                if(dlg != null) {
                    dlg.endDialog(MyDialog.OK);
                }
            }
        });
    }

    static class Renderer extends DefaultTableCellRenderer {
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // An empty or null text is replaced by a single space, so the label keeps one line of
            // height. setDefaultRenderer relies on this when it measures a null value.
            if(getText() == null || getText().length() == 0) {
                setText(" ");
            }
            return component;
        }
    }

    /**
     * Copies the header's colours, font and enabled state on each call. The text gets a leading
     * space, and a null header value shows as empty.
     */
    public class HeaderRenderer extends DefaultTableCellRenderer implements UIResource {
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if(table != null) {
                JTableHeader header = table.getTableHeader();
                if(header != null) {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    setFont(header.getFont());
                }
            }
            setText((value == null) ? "" : " " + value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            if(table != null) {
                setEnabled(table.isEnabled());
            }
            return this;
        }
    }

    public void cancelEditing() {
        TableCellEditor editor = getCellEditor();
        if(editor != null) {
            editor.cancelCellEditing();
        }
    }

    /**
     * The listener is taken off the old model before the swap and re-created for the new one, so a
     * model never keeps this table's listener after it is replaced.
     */
    @Override public void setModel(TableModel model) {
        releaseListener();
        super.setModel(model);
        createListener();
    }

    private void createListener() {
        TableModel model = getModel();
        if(model instanceof SimpleTableModel) {
            // Any change in a SimpleTableModel cancels an edit in progress, so a stale editor
            // value is not written into changed data. Other model types get no listener.
            listener = new TableModelListener() {
                @Override public void tableChanged(TableModelEvent e) {
                    cancelEditing();
                }
            };
            ((SimpleTableModel)model).addTableModelListener(0, listener);
        }
    }

    private void releaseListener() {
        if(listener != null) {
            TableModel oldModel = getModel();
            if(oldModel != null) {
                oldModel.removeTableModelListener(listener);
            }
            listener = null;
        }
    }

    /**
     * Delete removes the selected rows from the caller's list, going from the highest index down
     * so that earlier removals do not shift later ones. For example, rows 1 and 3 are removed as
     * 3, then 1. The model must be a SimpleTableModel, which is then told which rows were deleted.
     */
    public void allowDelete(final List<? extends Object> list) {
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_DELETE) {
                    int rows[] = getSelectedRows();
                    for(int i = rows.length - 1; i >= 0; --i) {
                        list.remove(rows[i]);
                    }
                    ((SimpleTableModel) getModel()).fireRowsDeleted(rows);
                    e.consume();
                }
            }
        });
    }

    /**
     * addCell receives every cell with its provider row number (0 is the header) and the rich
     * paragraph, or null. flush receives the fully padded text once at the end.
     */
    public interface RichdocJTableTextProvider {
        void addCell(int column, int row, String text, Object para);

        void flush(String text);
    }
}
