/*
 * Defines what a TreeTable reads: the root, the column count and names, editability per column,
 * cell values per node, and listeners for tree changes.
 */
package org.jallerex.utils.swing.treeTable;

import javax.swing.event.TreeModelListener;

import org.jallerex.utils.swing.MyTreeNode;

public interface TreeTableModel<T extends MyTreeNode<T>> {
	T getRoot();

	int getColumnCount();

	String getColumnName(int column);

	boolean isCellEditable(int column);

	Object getFieldValue(T node, int column);

	void setFieldValue(T node, int column, Object value);
	
	void addTreeModelListener(TreeModelListener l);
	void removeTreeModelListener(TreeModelListener l);
	
}
