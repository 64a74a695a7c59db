package org.jallerex.utils.swing;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Label that paints table cells for the renderer that owns it. The owner sets text, icon, font
 * and colors; init takes the cell's tooltip from a SimpleTableCellRenderer owner.
 */
public class MyTableCellRenderer extends JLabel implements TableRendererComponent {
	private TableCellRenderer owner;

	public MyTableCellRenderer(TableCellRenderer owner) {
		this.owner = owner;
		// Opaque, so the background that the owner sets is painted.
		setOpaque(true);
	}

	public void init(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (owner instanceof SimpleTableCellRenderer)
			setToolTipText(((SimpleTableCellRenderer) owner).getCellTooltipText(table, value, row, column));
	}
}
