/*
 * A renderer component given each cell's table, value, state and position through init.
 */
package org.jallerex.utils.swing;

import javax.swing.JTable;

public interface TableRendererComponent extends RendererComponent {
	
	void init(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column);

	
}
