/*
 * Table cell editor built on the hint text field: the user types into the cell and may pick a
 * suggestion from the hint list. Picking a suggestion stores it and ends editing at once, and
 * getCellEditorValue then returns that object, or the typed text when nothing was picked. Ending
 * or cancelling an edit also closes the drop.
 */
package org.jallerex.utils.gui.hintList;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class HintTableEditor extends HintTextField implements TableCellEditor {
	protected Object object;
	private final Font defaultEditorFont = getFont();

	public HintTableEditor(HintListComponent hintList) {
		setHintList(hintList);
	}

	public HintTableEditor() {
	}

	public void setHintList(HintListComponent hintList) {
		super.setHintList(hintList);
		// Runs when an entry is picked with Enter or a mouse click in the list.
		hintList.addListener(new ObjectSelectedListener() {
			public void objectSelected(Object object) {
				HintTableEditor.this.object = object;
				stopCellEditing();
			}
		});

		addKeyListener(new KeyAdapter() {
			/**
			 * Przerywa edycje komorki po nacisnieciu ESC.
			 */
			@Override
			public void keyPressed(KeyEvent e) {
				// This listener is registered after the hint list's own key listener. An Escape
				// that closes an open drop is consumed there, so only an Escape with no drop open
				// cancels the edit.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE && !e.isConsumed()) {
					cancelCellEditing();
					e.consume();
				}
			}
		});
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Clears the previous pick, so an earlier selection is not returned for a new cell.
		object = null;
		setText(getEditorText(table, row, column, value));
		Font font = getEditorFont(table, row, column, value);
		// Null from getEditorFont restores the font the field had when it was constructed.
		setFont(font != null ? font : defaultEditorFont);
		return this;
	}

	public String getEditorText(JTable table, int row, int column, Object value) {
		return value.toString();
	}

	public Font getEditorFont(JTable table, int row, int column, Object value) {
		return null;
	}

	public void cancelCellEditing() {
		fireEditingCancelled();
		hintList.hideDrop();
	}

	public boolean stopCellEditing() {
		fireEditingStopped();
		hintList.hideDrop();
		return true;
	}

	public Object getCellEditorValue() {
		return object != null ? object : getText();
	}

	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	ArrayList<CellEditorListener> listeners = new ArrayList<CellEditorListener>();

	public void addCellEditorListener(CellEditorListener l) {
		listeners.add(l);
	}

	public void removeCellEditorListener(CellEditorListener l) {
		listeners.remove(l);
	}

	private void fireEditingCancelled() {
		// Notifies a copy of the listener list, so listeners may remove themselves while being
		// notified.
		for (CellEditorListener listener : listeners.toArray(new CellEditorListener[listeners.size()])) {
			listener.editingCanceled(new ChangeEvent(this));
		}
	}

	private void fireEditingStopped() {
		for (CellEditorListener listener : listeners.toArray(new CellEditorListener[listeners.size()])) {
			listener.editingStopped(new ChangeEvent(this));
		}
	}

}
