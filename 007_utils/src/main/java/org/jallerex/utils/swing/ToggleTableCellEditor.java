package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor for click-to-toggle cells: a click calls editorToggled and opens no editing
 * component, so the cell keeps showing its renderer.
 */
public abstract class ToggleTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	protected abstract void editorToggled(JTable table, Object value, boolean isSelected, int row, int column);

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editorToggled(table, value, isSelected, row, column);
		// Without a component the table ends the edit at once.
		return null;
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		return e instanceof MouseEvent;
	}

	public Object getCellEditorValue() {
		return null;
	}
}
