/*
 * Shows a tree of nodes as a JTable whose first column is painted by a JTree. The table's row
 * count and cell values come from the tree's visible rows, so expanding or collapsing the tree
 * changes the table rows. setModel wraps the TreeTableModel's root in a TreeModelBase for the tree
 * and listens to the model, turning each tree event into a full table refresh. A shared selection
 * model keeps table rows and tree paths selected together. Column widths can be restored on first
 * layout and saved on dispose through OptionsCache.
 */
package org.jallerex.utils.swing.treeTable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jallerex.utils.bitmap.ColorVector;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.swing.DisposeListener;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MyTreeNode;
import org.jallerex.utils.swing.SimpleTableModel;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;

public class TreeTable<T extends MyTreeNode<T>> extends JTable implements DisposeListener{
	/**
	 * One JTree serves as renderer and editor for column 0 in every row, and its expansion state
	 * decides which nodes are table rows.
	 */
	private TreeRenderer tree = new TreeRenderer();
	private SimpleTableModel<Object> tableModel;
	/**
	 * Prefix for the OptionsCache keys of column widths; while it is null, widths are neither
	 * restored nor saved.
	 */
	private String columnCacheKey;
	private TreeTableModel<T> treeTableModel;
	
	/**
	 * Column i is stored under the prefix followed by i, so prefix "X" and column 2 give key "X2".
	 */
	public void registerColumnWidthsCache(String key) {
		this.columnCacheKey = key;
	}
	
	public void registerColumnWidthsCache(Class clazz) {
		// Uses the class's full name plus ".columnWidth", so column 0 for class a.B is stored as
		// "a.B.columnWidth0".
		registerColumnWidthsCache(clazz.getName() + ".columnWidth");
	}

	/**
	 * The whole tree is laid out once, as tall as the table, and each cell paint shifts it upward
	 * so only the row being rendered shows through the cell.
	 */
	private class TreeRenderer extends JTree implements TableCellRenderer {

		protected int visibleRow;

		@Override
		public void paint(Graphics g) {
			// Moves drawing up by the rendered row's offset: row 3 at row height 16 shifts by 48
			// pixels, so the tree's fourth row lands in the cell.
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		@Override
		public void setBounds(int x, int y, int w, int h) {
			// Ignores the cell's y and height, so the tree always spans the full table height and
			// its row positions match the table's rows.
			super.setBounds(x, 0, w, TreeTable.this.getHeight());
		}

		@Override
		public Point getLocationOnScreen() {
			// Returns the location within the parent, because a cell renderer is only painted and
			// never shown, so a real screen-location query would fail.
			return getLocation();
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			if (isSelected)
				setBackground(table.getSelectionBackground());
			else
				setBackground(table.getBackground());
			// Remembers the row for paint to shift to; the same tree object is returned for every
			// row.
			visibleRow = row;
			return this;
		}
	}

	public TreeTable() {
		// Blends the grid color toward the background through ColorVector.combine with weight
		// 0.25.
		setGridColor(new ColorVector(getGridColor()).combine(getBackground(), 0.25).getAsColor());
		createTableModel();
		// setRowHeight can run inside the JTable constructor before the tree field is initialized,
		// which is why that override checks for null and this call is made here instead.
		updateRowHeight();
		// The tree uses this selection model, and the table uses the list selection model inside
		// it, so selecting a row selects the matching tree path.
		ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
		tree.setSelectionModel(selectionWrapper);
		setSelectionModel(selectionWrapper.getListSelectionModel());

		// Expanding or collapsing changes the tree's visible rows, which are the table's rows, so
		// the whole table must be refreshed.
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeExpanded(TreeExpansionEvent event) {
				fireChange();
			}

			public void treeCollapsed(TreeExpansionEvent event) {
				fireChange();
			}
		});
		
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The right arrow expands the selected node and the left arrow collapses it.
				// Afterwards the row index saved before the change is selected again.
				if(e.getKeyCode() == KeyEvent.VK_RIGHT) { 
					T node = getSelectedNode();
					if(node != null) {
						int r = getSelectedRow();
						TreeUtils.expandPath(tree, node);
						// changeSelection is just hack that force the table model to update (or "refresh")
						changeSelection(r,0,false,false);
					}
				} else if(e.getKeyCode() == KeyEvent.VK_LEFT) {
					T node = getSelectedNode();
					if(node != null) {
						int r = getSelectedRow();
						TreeUtils.collapsePath(tree, node);
						// changeSelection is just hack that force the table model to update (or "refresh")
						changeSelection(r,0,false,false);
					}
				} 				
			}
		});
	}

	/**
	 * Full table refresh, used for every model or expansion change because the rows are derived
	 * from the tree's visible rows.
	 */
	public void fireChange() {
		tableModel.fireTableChanged();
	}
	
	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		if (tree != null) {
			updateRowHeight();
		}
	}

	private void updateRowHeight() {
		// Tree rows are the table row height minus the vertical intercell spacing, so 16 with a
		// spacing of 1 gives 15.
		tree.setRowHeight(rowHeight - getIntercellSpacing().height);
	}
	
	private void updateRenderers() {
		// Column 0 gets the tree as renderer and the forwarding editor. setModel calls this after
		// the column structure change so that the settings apply to the column model as it stands
		// then.
		getColumnModel().getColumn(0).setCellRenderer(tree);
		getColumnModel().getColumn(0).setCellEditor(new TreeTableCellEditor());
	}

	public void setRootIsVisible(boolean rootIsVisible) {
		tree.setRootVisible(rootIsVisible);
	}

	public void setShowsRootHandles(boolean value) {
		tree.setShowsRootHandles(value);
	}

	/**
	 * Passes TreeTableModel events on to the table. Structure changes also go to the tree's own
	 * model so the JTree recomputes its rows; the other events only need a table refresh.
	 */
	private TreeModelListener listener = new TreeModelListener() {
		public void treeNodesChanged(TreeModelEvent e) {
			fireChange();
		}

		public void treeNodesInserted(TreeModelEvent e) {
			fireChange();
		}

		public void treeNodesRemoved(TreeModelEvent e) {
			fireChange();
		}

		public void treeStructureChanged(TreeModelEvent e) {
			treeModel.fireTreeStructureChanged(e);
			fireChange();
		}
	};
	private TreeModelBase<T> treeModel;

	
	/**
	 * Detaches the previous model's listener, gives the tree a fresh TreeModelBase on the new
	 * root, listens to the new model, announces a column structure change and then resets column
	 * 0's renderer and editor.
	 */
	public void setModel(TreeTableModel<T> model) {
		if(treeTableModel != null) {
			treeTableModel.removeTreeModelListener(listener);
		}
		this.treeTableModel  = model;
		
		treeModel = new TreeModelBase<T>(model.getRoot());
		tree.setModel(treeModel);
		model.addTreeModelListener(listener);
		
		tableModel.fireColumnStructureChanged();
		updateRenderers();
	}

	public SimpleTableModel<Object> getTableModel() {return tableModel;}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void createTableModel() {
		// Rows are the tree's visible rows in display order, and each cell asks the TreeTableModel
		// about the node on that row, so row 2 is whichever node the tree currently shows third.
		tableModel = new SimpleTableModel<Object>() {
			@Override
			public int getColumnCount() {
				return treeTableModel != null ? treeTableModel.getColumnCount() : 0;
			}

			@Override
			public String getColumnName(int columnIndex) {
				return treeTableModel != null ? treeTableModel.getColumnName(columnIndex) : null;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				return treeTableModel.getFieldValue((T) tree
						.getPathForRow(rowIndex).getLastPathComponent(), columnIndex);
			}

			@Override
			public int getRowCount() {
				return tree.getRowCount();
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				// Column 0 is always editable so that clicks reach TreeTableCellEditor, which
				// forwards them to the tree; other columns follow the model.
				return columnIndex == 0 || (treeTableModel != null && treeTableModel.isCellEditable(columnIndex));
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				treeTableModel.setFieldValue((T) tree.getPathForRow(rowIndex)
						.getLastPathComponent(), columnIndex, aValue);
			}
		};
		// This is JTable's own setModel taking a TableModel, not the TreeTableModel overload
		// below.
		setModel(tableModel);		
	}

	/**
	 * Minimal node used by main; add also sets the child's parent, so getParent returns the node
	 * it was added under.
	 */
	private static class TestNode implements MyTreeNode<TestNode> {
		private TestNode parent;
		private List<TestNode> children = new ArrayList<TestNode>();
		private String title;
		
		public TestNode(String title) {
			this.title = title;
		}

		@Override
		public TestNode getParent() {
			return parent;
		}

		@Override
		public List<TestNode> getChildren() {
			return children;
		}
		
		@Override
		public String toString() {
			return title;
		}

		public void add(TestNode node) {
			children.add(node);
			node.parent = this;
		}
	}
	
	/**
	 * Never actually edits: the editability check forwards mouse events to the tree, letting
	 * clicks reach it, and then declines to start editing.
	 */
	public class TreeTableCellEditor extends AbstractCellEditor implements
			TableCellEditor {
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int r, int c) {
			return tree;
		}

		public Object getCellEditorValue() {
			return null;
		}

		public boolean isCellEditable(EventObject e) {
			if (e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) e;
				// Forward the mouse event to the tree, translated into its coordinates
				int pressedRow = rowAtPoint(me.getPoint());
				// x is shifted left by column 0's left edge, and y is the pressed row times the
				// tree's row height plus 2, so row 4 at height 15 gives y = 62.
				MouseEvent newME = new MouseEvent(tree, me.getID(), me
						.getWhen(), me.getModifiers(), me.getX()
						- getCellRect(0, 0, true).x, tree.getRowHeight()
						* pressedRow + 2, me.getClickCount(), me
						.isPopupTrigger());
				tree.dispatchEvent(newME);
			}
			return false;
		}
	}

	/**
	 * The table uses this model's inner ListSelectionModel, and row changes there are turned back
	 * into tree paths; the flag stops each direction from triggering the other.
	 */
	class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel {
		/** Set to true when either selection model is changing. */
		protected boolean updatingListSelectionModel;

		public ListToTreeSelectionModelWrapper() {
			super();
			getListSelectionModel().addListSelectionListener
				(createListSelectionListener());
		}

		/**
		 * Returns the list selection model. ListToTreeSelectionModelWrapper
		 * listens for changes to this model and updates the selected paths
		 * accordingly.
		 */
		ListSelectionModel getListSelectionModel() {
			return listSelectionModel;
		}

		/**
		 * This is overridden to set <code>updatingListSelectionModel</code>
		 * and message super. This is the only place DefaultTreeSelectionModel
		 * alters the ListSelectionModel.
		 */
		public void resetRowSelection() {
			if(!updatingListSelectionModel) {
				updatingListSelectionModel = true;
				try {
					super.resetRowSelection();
				}
				finally {
					updatingListSelectionModel = false;
				}
			}
			// Notice how we don't message super if
			// updatingListSelectionModel is true. If
			// updatingListSelectionModel is true, it implies the
			// ListSelectionModel has already been updated and the
			// paths are the only thing that needs to be updated.
		}
				
		/**
		 * Creates and returns an instance of ListSelectionHandler.
		 */
		protected ListSelectionListener createListSelectionListener() {
			return new ListSelectionHandler();
		}

		/**
		 * If <code>updatingListSelectionModel</code> is false, this will
		 * reset the selected paths from the selected rows in the list
		 * selection model.
		 */
		protected void updateSelectedPathsFromSelectedRows() {
			if(!updatingListSelectionModel) {
				updatingListSelectionModel = true;
				try {
					// This is way expensive, ListSelectionModel needs an enumerator for iterating
					int min = listSelectionModel.getMinSelectionIndex();
					int max = listSelectionModel.getMaxSelectionIndex();
					
					// Paths are rebuilt from scratch by scanning only min to max, so with rows 1
					// and 4 selected it scans rows 1 to 4 and adds the paths for rows 1 and 4.
					clearSelection();
					if(min != -1 && max != -1) {
						for(int counter = min; counter <= max; counter++) {
							if(listSelectionModel.isSelectedIndex(counter)) {
								TreePath selPath = TreeTable.this.tree.getPathForRow(counter);
								// A selected row for which the tree has no path is skipped.
								if (selPath != null) {
									addSelectionPath(selPath);
								}
							}
						}
					}
				} finally {
					updatingListSelectionModel = false;
				}
			}
		}

		/**
		 * Class responsible for calling updateSelectedPathsFromSelectedRows
		 * when the selection of the list changse.
		 */
		class ListSelectionHandler implements ListSelectionListener {
			public void valueChanged(ListSelectionEvent e) {
				updateSelectedPathsFromSelectedRows();
			}
		}
	} // End of ListToTreeSelectionModelWrapper

	
	
	/**
	 * Demo: a visible root with child A (which holds A1) and child B, shown in columns C1 and C2.
	 */
	public static void main(String[] args) {
		MyFrame frame = new MyFrame();
		frame.setSize(800, 600);
		TestNode root = new TestNode("root");
		TestNode a = new TestNode("A");
		root.add(a);
		a.add(new TestNode("A1"));
		root.add(new TestNode("B"));
		
		TreeTable<TestNode> table = new TreeTable<TestNode>();
		table.setModel(new SimpleTreeTableModel<TestNode>(root, "C1", "C2"));
		table.setRootIsVisible(true);
		frame.getContentPane().add(table);
		frame.setVisible(true);
	}

	public void setTreeRenderer(TreeCellRenderer renderer) {
		tree.setCellRenderer(renderer);
	}

	public JTree getTree() {
		return tree;
	}

	public int getRowForNode(T node) {
		// Returns -1 when the node's path is not currently shown, for example when an ancestor is
		// collapsed.
		return tree.getRowForPath(TreeUtils.makePath(node));
	}

	public void scrollToAndSelect(T node) {
		int row = getRowForNode(node);
		// Does nothing for a hidden node; otherwise selects its row in column 0 through
		// changeSelection.
		if(row != -1) {
			changeSelection(row, 0, false, false);
		}				
	}
	
	public T getSelectedNode() {
		// Reads the tree selection, which the shared model keeps in step with the table rows; with
		// several rows selected this is the first selected path.
		TreePath path = tree.getSelectionPath();
		return path != null ? (T) path.getLastPathComponent() : null;
	}

	public void expandNode(T node) {
		tree.expandPath(TreeUtils.makePath(node));
	}

	public void expandRow(int row) {
		tree.expandRow(row);
	}

	@Override
	public void disposed() {
		// Without a registered key nothing is saved; otherwise each column's current width is
		// stored under the prefix plus its index.
		if(columnCacheKey == null) {
			return;
		}
		for(int i = 0; i < getColumnCount(); i++) {
			OptionsCache.put(columnCacheKey + i, String.valueOf(getColumnModel().getColumn(i).getWidth()));
		}
	}
	
	private boolean columnCacheUsed;
	
	@Override
	public void doLayout() {
		// Restores widths once, on the first layout after a key has been registered; a width
		// missing from the cache becomes a preferred width of 0.
		if(columnCacheKey != null && !columnCacheUsed) {
			columnCacheUsed = true;
			for(int i = 0; i < getColumnCount(); i++) {
				int w = OptionsCache.getInt(columnCacheKey + i,  0);
				getColumnModel().getColumn(i).setPreferredWidth(w);
			}
		}
		super.doLayout();
	}

}
