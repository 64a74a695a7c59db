/*
 * Table renderer component that passes a given renderer to its superclass; init ignores all of its
 * arguments.
 */
package org.jallerex.utils.swing;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class TextRendererComponent extends MyTableCellRenderer implements TableRendererComponent {

	public TextRendererComponent(TableCellRenderer renderer) {
		super(renderer);
	}

	@Override
	public void init(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	}

}
