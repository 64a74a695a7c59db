/*
 * Base table model that keeps the column titles and the listener list, while subclasses supply the
 * rows and values and call the fire methods after changing their data. Titles come either from the
 * varargs array or from the constants of an enum, in declaration order. Listeners are notified
 * from a cached snapshot that every add or remove discards, so a listener that registers or
 * unregisters during a notification does not disturb the loop in progress. Only the columns named
 * through setEditable are editable, and setValueAt ignores edits unless a subclass overrides it.
 */
package org.jallerex.utils.swing;

import java.util.ArrayList;
import java.util.Locale;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.TitleProvider;

public abstract class SimpleTableModel<T> implements TableModel {

	/**
	 * Its length is the column count, and getColumnName indexes it directly, so any column index
	 * outside 0 to length-1 throws.
	 */
	private String[] titles;

	public SimpleTableModel(String... titles) {
		this.titles = titles;
	}

	/**
	 * Each enum constant becomes one column. For example, constants NAME and SIZE give two
	 * columns, titled by getTitle(locale) when a constant is a TitleProvider and by toString()
	 * otherwise.
	 */
	public SimpleTableModel(Class<? extends Enum> columns, Locale locale) {
		Enum[] consts = columns.getEnumConstants();
		titles = new String[consts.length];
		for (int i = 0; i < consts.length; i++) {
			if (consts[i] instanceof TitleProvider) {
				titles[i] = ((TitleProvider) consts[i]).getTitle(locale);
			} else {
				titles[i] = consts[i].toString();
			}
		}
	}

	public int getColumnCount() {
		return titles.length;
	}

	public Class<?> getColumnClass(int columnIndex) {
		return Object.class;
	}

	public String getColumnName(int columnIndex) {
		return titles[columnIndex];
	}

	@SuppressWarnings("unchecked")
	public abstract T getValueAt(int rowIndex, int columnIndex);

	private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
	private ArrayList<TableModelListener> listenersCopy;

	/**
	 * The snapshot is built lazily on first fire and reused until the next add or remove clears
	 * it.
	 */
	private ArrayList<TableModelListener> getListenersCopy() {
		if (listenersCopy == null)
			listenersCopy = new ArrayList<TableModelListener>(listeners);
		return listenersCopy;
	}

	/**
	 * The index sets the notification position among the listeners, so index 0 makes this listener
	 * hear events first. An index greater than the current size throws.
	 */
	public void addTableModelListener(int index, TableModelListener l) {
		listenersCopy = null;
		listeners.add(index, l);
	}

	public void addTableModelListener(TableModelListener l) {
		listenersCopy = null;
		listeners.add(l);
	}

	public void removeTableModelListener(TableModelListener l) {
		listenersCopy = null;
		listeners.remove(l);
	}

	private void fireTableChanged(TableModelEvent event) {
		for (TableModelListener listener : getListenersCopy())
			listener.tableChanged(event);
	}

	public void fireTableChanged() {
		fireTableChanged(new TableModelEvent(this));
	}

	public void fireColumnStructureChanged() {
		fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
	}

	public void fireRowUpdated(int row) {
		fireTableChanged(new TableModelEvent(this, row, row,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));

	}

	public void fireRowDeleted(int row) {
		fireTableChanged(new TableModelEvent(this, row, row,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
	}

	/**
	 * One DELETE event is sent per entry, walking the array from its end. With ascending input
	 * such as {2, 5}, row 5 is reported before row 2, so each index still names the same row when
	 * listeners apply the deletions one by one.
	 */
	public void fireRowsDeleted(int rows[]) {
		for (int i = rows.length - 1; i >= 0; i--)
			fireTableChanged(new TableModelEvent(this, rows[i], rows[i],
					TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
	}

	public void fireRowsDeleted(int from, int to) {
		fireTableChanged(new TableModelEvent(this, from, to,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
	}

	public void fireRowsChanged(int rows[]) {
		for (int row : rows) {
			fireTableChanged(new TableModelEvent(this, row, row,
					TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
		}
	}

	/**
	 * The event covers rows 0 to getRowCount()-1, so with zero rows the range is 0 to -1.
	 */
	public void allRowsChanged() {
		fireTableChanged(new TableModelEvent(this, 0, getRowCount() - 1,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
	}

	public void fireAllRowsChanged() {
		fireTableChanged(new TableModelEvent(this, 0, getRowCount() - 1,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
	}

	public void fireRowInserted(int row) {
		fireTableChanged(new TableModelEvent(this, row, row,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
	}

	public void fireRowsInserted(int firstRow, int lastRow) {
		fireTableChanged(new TableModelEvent(this, firstRow, lastRow,
				TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	/**
	 * Empty by default, so no cell is editable until setEditable is called.
	 */
	private int[] editableColumns = new int[0];

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return ArrayUtils.contains(columnIndex, editableColumns);
	}

	/**
	 * Replaces the whole list rather than adding to it, and returns this so calls can be chained.
	 */
	public SimpleTableModel<T> setEditable(int... editableColumns) {
		this.editableColumns = editableColumns;
		return this;
	}
}
