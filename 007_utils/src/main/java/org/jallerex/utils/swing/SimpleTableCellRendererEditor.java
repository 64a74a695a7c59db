package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jallerex.utils.lang.FormatProvider;
import org.jallerex.utils.metadata.Legacy;

/**
 * 
 * Class for render and editing table cells.
 *
 */
public abstract class SimpleTableCellRendererEditor
		implements TableCellRendererEditor {

	public SimpleTableCellRendererEditor() {
	}

	/**
	 * Creates cell editor.
	 * 
	 * @param model
	 *            Table model, to which current cell renderer-editor assigned
	 *            (required for cancel current editing operation on rows
	 *            deleted event).
	 */
	@Deprecated
	@Legacy
	public SimpleTableCellRendererEditor(TableModel model) {
		super();
		// Any DELETE event from the model cancels the edit in progress, so an editor is not left
		// open on a row that may have been removed.
		model.addTableModelListener(new TableModelListener() {

			public void tableChanged(TableModelEvent e) {
				if (e.getType() == TableModelEvent.DELETE) {
					cancelCellEditing();
				}
			}
		});
	}

	/** Renderer of current cell */
	private TableRendererComponent renderer = createRenderer();

	/** Editor of current cell */
	private EditorComponent editor = createEditor();

	/**
	 * Returns specialized renderer-editor component if needed and if it is
	 * supported (cell editor can return <code>null</code>, in this case simple
	 * text renderer-editor will be used).
	 */
	protected RendererEditorComponent createRendererEditor() {
		return null;
	}

	/** Clicks count for start editing cell value */
	private int clicksToStart = 2;

	/**
	 * Returns this for chaining. A mouse event starts editing once its click count reaches this
	 * value, so 1 means a single click and 0 or less means any mouse event.
	 */
	public SimpleTableCellRendererEditor setClicksToStart(int count) {
		clicksToStart = count;
		return this;
	}

	/**
	 * Runs from a field initializer, before a subclass's own fields are set, so an override of
	 * createRendererEditor must not depend on subclass state.
	 */
	protected EditorComponent createEditor() {
		RendererEditorComponent rendererEditor = createRendererEditor();
		if (rendererEditor != null) {
			return rendererEditor;
		}
		TextEditorComponent comp = new TextEditorComponent();
		return comp;
	}

	/** Create renderer component which can be used in simple cell editors */
	private TableRendererComponent createRenderer() {
		// createRendererEditor is called a second time here. The renderer and editor are one
		// object only if it returns the same instance. The cast requires that instance to be a
		// TableRendererComponent too.
		EditorComponent rendererEditor = createRendererEditor();
		return rendererEditor != null ? (TableRendererComponent) rendererEditor
				: new TextRendererComponent(this);
	}

	/**
	 * Text comes from the cell value alone; table, row and column are ignored. Requires the
	 * model-based constructor.
	 */
	public static abstract class Simpler extends SimpleTableCellRendererEditor {

		public Simpler(TableModel model) {
			super(model);
		}

		@Override
		protected String getCellText(JTable table, int row, int col,
				Object value) {
			return getCellText(value);
		}

		@Override
		public abstract String getCellText(Object value);
	}

	/**
	 * Gets text of table cell
	 * 
	 * @param table
	 *            The table
	 * @param value
	 *            Table cell value
	 * @param row
	 *            Row index
	 * @param col
	 *            Column index
	 * @return Text of the cell
	 */
	protected String getCellText(JTable table, int row, int col, Object value) {
		return getCellText(value);
	}

	/** Simple case: gets text from cell value */
	protected String getCellText(Object value) {
		return null;
	}

	/** Gets cells format */
	public EnumSet<FormatProvider.Format> getCellFormat(JTable table,
			Object value, int row, int col, boolean isSelected,
			boolean hasFocus) {
		return getCellFormat(value);
	}

	public EnumSet<FormatProvider.Format> getCellFormat(Object value) {
		// Values that are FormatProviders supply their own format. Any other value, including
		// null, gets an empty set, never null.
		if (value instanceof FormatProvider)
			return ((FormatProvider) value).getFormat();
		return EnumSet.noneOf(FormatProvider.Format.class);
	}

	/**
	 * Gets icon of table cell
	 * 
	 * @param table
	 *            The table
	 * @param value
	 *            Table cell value
	 * @param row
	 *            Row index
	 * @param col
	 *            Column index
	 * @return The icon to be showed by the cell (or <code>null</code> if the
	 *         cell should contain no icon)
	 */
	protected Icon getCellIcon(JTable table, int row, int col, Object value) {
		return getCellIcon(value);
	}

	protected Icon getCellIcon(Object value) {
		return null;
	}

	/**
	 * Returns font of the table cell.
	 * 
	 * @param table
	 *            The table.
	 * @param value
	 *            Table cell value
	 * @param row
	 *            Row index
	 * @param col
	 *            Column index
	 * @return Font of the cell
	 */
	protected Font getCellFont(JTable table, int row, int col, Object value) {
		return null;
	}

	/**
	 * Returns text for cell tooltip.
	 * 
	 * @param table
	 *            The table.
	 * @param value
	 *            Table cell value
	 * @param row
	 *            Row index
	 * @param col
	 *            Column index
	 * @return Text for cell tooltip (or <code>null</code> if no tooltip should
	 *         be used).
	 */
	protected String getCellTooltipText(JTable table, int row, int col,
			Object value) {
		return null;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {

		// One component is reused for every cell, so init runs first and each per-cell property
		// below is set on every call.
		renderer.init(table, value, isSelected, hasFocus, row, col);

		String text = getCellText(table, row, col, value);
		// Text is passed through the cell format and selection state before display.
		renderer.setText(SimpleListCellRenderer.modifyText(
				getCellFormat(table, value, row, col, isSelected, hasFocus),
				text, isSelected));
		renderer.setIcon(getCellIcon(table, row, col, value));

		Font font = getCellFont(table, row, col, value);
		if (font != null)
			renderer.setFont(font);

		renderer.setToolTipText(getCellTooltipText(table, row, col, value));

		JComponent cRenderer = (JComponent) renderer;
		Color foreColor = getCellForeground(table, value, isSelected, hasFocus,
				row, col);
		Color backColor = getCellBackground(table, value, isSelected, hasFocus,
				row, col);
		Border border = getCellBorder(table, value, isSelected, hasFocus, row,
				col);

		// Colors and border are applied only when the renderer is a JLabel. A null color from the
		// hooks falls back to the table's selection or normal color.
		if (cRenderer instanceof JLabel) {
			if (isSelected) {
				cRenderer
						.setForeground(foreColor != null ? foreColor : table
								.getSelectionForeground());
				cRenderer
						.setBackground(backColor != null ? backColor : table
								.getSelectionBackground());
			} else {
				cRenderer.setForeground(foreColor != null ? foreColor : table
						.getForeground());
				cRenderer.setBackground(backColor != null ? backColor : table
						.getBackground());
			}

			// An explicit border wins. Otherwise the focused cell gets the look-and-feel focus
			// border and other cells keep a 1-pixel empty inset.
			if (border != null) {
				cRenderer.setBorder(border);
			} else {
				if (hasFocus) {
					cRenderer.setBorder(UIManager
							.getBorder("Table.focusCellHighlightBorder"));
				} else {
					cRenderer.setBorder(noFocusBorder);
				}
			}
		}
		return (Component) renderer;
	}

	/**
	 * Returns background color of table cell.
	 * 
	 * @param table
	 *            The table.
	 * @param value
	 *            Table cell value
	 * @param hasFocus
	 *            Indicates that cell has focus
	 * @param isSelected
	 *            Indicates that cell is selected in table
	 * @param row
	 *            Row index
	 * @param col
	 *            Column index
	 * @return Background color of the cell or <code>null</code> if regular
	 *         value (default for table) should be used.
	 */
	protected Color getCellBackground(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {
		// Both selection-aware color overloads delegate to the simpler ones, so a subclass may
		// override either level.
		return getCellBackground(table, value, row, col);
	}

	protected Color getCellBackground(JTable table, Object value, int row,
			int col) {
		return null;
	}

	protected Color getCellForeground(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {
		return getCellForeground(table, value, row, col);
	}

	public Border getCellBorder(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int col) {
		return null;
	}

	/**
	 * Returns foreground color of table cell.
	 * 
	 * @param table
	 *            The table.
	 * @param value
	 *            Table cell value
	 * @param row
	 *            Row index
	 * @param col
	 *            Column index
	 * @return Foreground color of the cell or <code>null</code> if regular
	 *         value (default for table) should be used.
	 */
	protected Color getCellForeground(JTable table, Object value, int row,
			int col) {
		return null;
	}

	private static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int col) {
		// The editor is always initialised as focused. Its text is the plain cell text, without
		// format changes.
		editor.init(table, value, isSelected, true, row, col);
		editor.setText(getCellText(table, row, col, value));
		Font font = getEditorFont(table, row, col, value);
		if (font != null)
			editor.setFont(font);
		return (Component) editor;
	}

	/**
	 * Gets specific for editor font.
	 * 
	 * @param table
	 *            The table.
	 * @param value
	 *            Table cell value
	 * @param row
	 *            Row index
	 * @param col
	 *            Column index
	 * @return Font of the editor or <code>null</code> if the default font
	 *         should be used.
	 */
	public Font getEditorFont(JTable table, int row, int col, Object value) {
		return null;
	}

	public void cancelCellEditing() {
		fireEditingCanceled();
	}

	public boolean stopCellEditing() {
		// Always reports success; no value check is made before listeners are told editing
		// stopped.
		fireEsditingStopped();
		return true;
	}

	public Object getCellEditorValue() {
		return editor.getEditorValue();
	}

	/**
	 * Events that are not mouse events, including null, always start editing.
	 */
	public boolean isCellEditable(EventObject anEvent) {
		if (anEvent instanceof MouseEvent)
			return ((MouseEvent) anEvent).getClickCount() >= clicksToStart;
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	/**
	 * Listeners are fired from a snapshot rebuilt after each add or remove. A listener that adds
	 * or removes listeners while being notified does not disturb the loop, and the change applies
	 * from the next event.
	 */
	ArrayList<CellEditorListener> listeners = new ArrayList<CellEditorListener>();
	ArrayList<CellEditorListener> listenersCopy;

	public void addCellEditorListener(CellEditorListener l) {
		listenersCopy = null;
		listeners.add(l);
	}

	public void removeCellEditorListener(CellEditorListener l) {
		listenersCopy = null;
		listeners.remove(l);
	}

	private void fireEditingCanceled() {
		for (CellEditorListener listener : getListenersCopy()) {
			listener.editingCanceled(new ChangeEvent(this));
		}
	}

	private ArrayList<CellEditorListener> getListenersCopy() {
		if (listenersCopy == null)
			listenersCopy = new ArrayList<CellEditorListener>(listeners);
		return listenersCopy;
	}

	private void fireEsditingStopped() {
		for (CellEditorListener listener : getListenersCopy()) {
			listener.editingStopped(new ChangeEvent(this));
		}
	}

	public void install(JTable table, int column) {
		// The same instance serves as renderer and editor. The index is the position in the column
		// model, not the model column.
		table.getColumnModel().getColumn(column).setCellRenderer(this);
		table.getColumnModel().getColumn(column).setCellEditor(this);
	}
}
