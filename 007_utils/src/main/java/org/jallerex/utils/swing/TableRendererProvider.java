/*
 * Supplies a cell renderer; installRenderers expects enum constants that implement this.
 */
package org.jallerex.utils.swing;

import javax.swing.table.TableCellRenderer;

public interface TableRendererProvider {

	public TableCellRenderer getRenderer();

}
