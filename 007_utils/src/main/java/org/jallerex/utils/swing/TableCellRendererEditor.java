/*
 * Joins the table cell renderer and editor roles in one type.
 */
package org.jallerex.utils.swing;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public interface TableCellRendererEditor extends TableCellRenderer, TableCellEditor {
	
}
