package org.jallerex.utils.swing;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * Label that paints tree nodes for SimpleTreeCellRenderer; a selected node gets the tree's
 * selection background.
 */
public class MyTreeCellRenderer extends JLabel implements TreeRendererComponent {
	public void init(JTree tree, Object value, boolean selected, boolean expanded, int row, boolean leaf, boolean hasFocus) {
		setOpaque(selected);
		setBackground(UIManager.getColor("Tree.selectionBackground"));
	}
}
