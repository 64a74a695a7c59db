/*
 * Provides a read-only tree-table model over a tree of nodes with fixed column names, in which
 * every cell returns the node itself and edits are ignored. Each fire method builds a
 * TreeModelEvent from TreeUtils.makePath and sends it to every registered listener.
 * fireAllNodesChanged reports the given node first and then, level by level, all of its
 * descendants.
 */
package org.jallerex.utils.swing.treeTable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.swing.MyTreeNode;
import org.jallerex.utils.swing.TreeUtils;

public class SimpleTreeTableModel<T extends MyTreeNode<T>> implements TreeTableModel<T> {

	private T root;
	private String[] columnNames;

	public SimpleTreeTableModel(T root, String... columnNames) {
		this.root = root;
		this.columnNames = columnNames;
	}

	@Override
	public T getRoot() {
		return root;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public boolean isCellEditable(int column) {
		return false;
	}

	@Override
	public void setFieldValue(T node, int column, Object value) {
	}

	
	@Override
	public Object getFieldValue(T node, int column) {
		// Every column returns the node itself, so the table's renderer alone decides how the node
		// appears in each column.
		return node;
	}

	public void fireNodeStructureChanged(T node) {
		TreeModelEvent event = new TreeModelEvent(this, TreeUtils.makePath(node));
		for(TreeModelListener listener : listeners) {
			listener.treeStructureChanged(event);
		}
	}

	public void fireAllNodesChanged() {
		fireAllNodesChanged(root);
	}
	
	public void fireAllNodesChanged(T node) {
		fireNodeChanged(node);
		fireChildNodesChanged(node);
	}

	public void fireNodeChanged(T node) {
		T parent = node.getParent();
		// A child node is reported under its parent's path with its index in the parent's children
		// list, so a second child gives index 1. The root has no parent, so its event carries only
		// the root's own path.
		TreeModelEvent event = parent != null ?
				new TreeModelEvent(this,TreeUtils.makePath(parent), new int[] {parent.getChildren().indexOf(node)}, new Object[] {node}) :
				new TreeModelEvent(this, TreeUtils.makePath(node));
		for(TreeModelListener listener : listeners) {
			listener.treeNodesChanged(event);
		}
	}
	
	private void fireChildNodesChanged(T node) {
		List<? extends T> children = node.getChildren();
		// A leaf ends the recursion. Otherwise one event covers all n children, pairing the index
		// array from ArrayUtils.createIntegerSeries(0, 1, n) with the children in list order.
		if(children.size() > 0) {
			TreeModelEvent event = new TreeModelEvent(
					this,
					TreeUtils.makePath(node),
					ArrayUtils.createIntegerSeries(0, 1, children.size()),
					children.toArray(new Object[children.size()])
				);
			for(TreeModelListener listener : listeners) {
				listener.treeNodesChanged(event);
			}
			for(T child : children) {
				fireChildNodesChanged(child);
			}
		}
	}
	

	/**
	 * Listeners are kept in a plain list, so adding one twice means it is notified twice, and
	 * remove drops only one occurrence.
	 */
	private ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

}
