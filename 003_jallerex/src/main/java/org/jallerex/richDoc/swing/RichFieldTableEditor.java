/*
 * Makes a rich field usable as a JTable cell editor. On each edit, the cell's paragraph and icon
 * are computed and set on the field itself, and the edited paragraph is returned as the editor
 * value. Subclasses override one of the chained getCellParagraph and getCellIcon overloads; by
 * default each drops its extra arguments and calls the narrower one. Listeners are notified from a
 * cached snapshot of the listener list.
 */
package org.jallerex.richDoc.swing;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.utils.lang.IconProvider;

public class RichFieldTableEditor extends RichFieldEditorBase implements TableCellEditor {
	public RichFieldTableEditor() {}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		setParagraph(getCellParagraph(table, value, isSelected, row, column));
		setIcon(getCellIcon(table, value, isSelected, row, column));
		return this;
	}

	protected Paragraph getCellParagraph(JTable table, Object value, boolean isSelected, int row, int column) {
		return getCellParagraph(value, row, column);
	}

	protected Paragraph getCellParagraph(Object value, int row, int column) {
		return getCellParagraph(value);
	}

	/**
	 * The base case returns null, so without an override the field is given a null paragraph.
	 */
	protected Paragraph getCellParagraph(Object value) {
		return null;
	}

	protected Icon getCellIcon(JTable table, Object value, boolean isSelected, int row, int column) {
		return getCellIcon(value, row, column);
	}

	protected Icon getCellIcon(Object value, int row, int column) {
		return getCellIcon(value);
	}

	/**
	 * Values that implement IconProvider supply their own icon; any other value gets none.
	 */
	protected Icon getCellIcon(Object value) {
		return (value instanceof IconProvider) ? ((IconProvider) value).getIcon() : null;
	}

	public Object getCellEditorValue() {
		return getParagraph();
	}

	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	public void cancelCellEditing() {
		fireEditingCanceled();
	}

	public boolean stopCellEditing() {
		fireEditingStopped();
		return true;
	}

	/**
	 * listenersCopy is a snapshot, rebuilt lazily after any add or remove. A listener that adds or
	 * removes listeners while being notified therefore does not disturb the loop in progress.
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
		for (CellEditorListener listener: getListenersCopy())
			listener.editingCanceled(new ChangeEvent(this));
	}

	private ArrayList<CellEditorListener> getListenersCopy() {
		if (listenersCopy == null)
			listenersCopy = new ArrayList<CellEditorListener>(listeners);
		return listenersCopy;
	}

	private void fireEditingStopped() {
		for (CellEditorListener listener: getListenersCopy())
			listener.editingStopped(new ChangeEvent(this));
	}
}
