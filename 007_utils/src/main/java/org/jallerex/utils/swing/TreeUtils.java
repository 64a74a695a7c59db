/*
 * Static helpers for driving a JTree. Tree paths are built from nodes by walking parent links up
 * to the root, and those paths are then fed to the JTree to expand, collapse, scroll to, select or
 * edit rows. Other helpers stop open cell editors in a component hierarchy and look up ancestors
 * or the selected node. The selection helpers can run at once or be deferred to the Swing event
 * queue.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jallerex.utils.lang.CollectionUtils;

public class TreeUtils {

	/**
	 * Walks depth-first through every child. A JTree is itself a Container, so it is recursed into
	 * before its own editor is stopped.
	 */
	public static void releaseEditors(Container p) {
		for (int i = 0; i < p.getComponentCount(); i++) {
			Component comp = p.getComponent(i);
			if (comp instanceof Container)
				releaseEditors((Container) comp);
			if (comp instanceof JTree)
				releaseEditor((JTree) comp);
		}
	}

	/**
	 * Does nothing when no cell editor is set.
	 */
	public static void releaseEditor(JTree tree) {
		TreeCellEditor editor = tree.getCellEditor();
		if (editor != null)
			editor.stopCellEditing();
	}

	public static void expandAllPaths(JTree tree) {
		// getRowCount is re-read on each pass, so rows revealed by an expansion are visited too.
		// With a root and two collapsed children, expanding row 0 gives 3 rows, then rows 1 and 2
		// are expanded.
		for (int row = 0; row < tree.getRowCount();)
			tree.expandRow(row++);
	}

	/**
	 * Expands node with all of its children, including children of type
	 * subclass of MyTreeNode
	 * <p>
	 * notez bien : if recursive then expands all children below each child too
	 */
	public static <T extends MyTreeNode<? super T>> void expandAllChildren(JTree tree, MyTreeNode<T> node, boolean recursive) {
		// makeVisible expands the ancestors first, so the node's row exists before it is expanded.
		tree.makeVisible(makePath((T) node));
		if (recursive) {
			expandAllChildrenImpl(tree, node);
		} else {
			// at first expand the root
			tree.expandPath(makePath((T) node));
			// now expand each child
			List<? extends T> children = node.getChildren();
			// In the non-recursive case only direct children are expanded; their own children stay
			// collapsed.
			for (T child : children) {
				tree.expandPath(makePath(child));
			}
		}
	}

	/**
	 * same as 
	 * 
	 * @see TreeUtils#expandAllChildren(JTree, MyTreeNode, boolean) with
	 *      recursive set to true
	 */
	public static <T extends MyTreeNode<? super T>> void expandAllChildren(JTree tree, MyTreeNode<T> node) {
		expandAllChildren(tree, node, true);
	}

	/**
	 * Expands the node before recursing, so each child's parent is already open; descendants are
	 * visited depth-first.
	 */
	private static void expandAllChildrenImpl(JTree tree, MyTreeNode node) {
		tree.expandPath(makePath(node));

		List children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			expandAllChildrenImpl(tree, (MyTreeNode) children.get(i));
		}
	}

	/**
	 * setSelectionPath replaces any existing selection rather than adding to it.
	 */
	public static void scrollToAndSelect(final JTree tree, final TreePath path) {
		tree.makeVisible(path);
		tree.scrollPathToVisible(path);
		tree.setSelectionPath(path);
	}

	public static <T extends MyTreeNode<? super T>> void scrollToAndSelect(final JTree tree, boolean async, T... nodes) {
		scrollToAndSelect(tree, async, makePaths(nodes));
	}

	public static void scrollToAndSelect(final JTree tree, boolean async, final TreePath... paths) {
		// With a null or empty array nothing runs, not even a deferred task.
		if (paths == null || paths.length == 0)
			return;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Only the first path is made visible and scrolled to, but every path is selected.
				tree.makeVisible(paths[0]);
				tree.scrollPathToVisible(paths[0]);
				tree.setSelectionPaths(paths);
			}
		};
		// When async, the work is queued with invokeLater and this method returns before the
		// selection changes; otherwise it runs on the caller's thread.
		if (async) {
			SwingUtilities.invokeLater(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * tree will scroll to see node and node will be now selected too
	 */
	public static void scrollToAndSelect(final JTree tree, final TreeNode node) {
		scrollToAndSelect(tree, makePath(node));
	}

	/**
	 * tree will scroll to see node and node will be now selected too
	 */
	public static <T extends MyTreeNode<? super T>> void scrollToAndSelect(final JTree tree, final T node) {
		scrollToAndSelect(tree, makePath(node));
	}

	/**
	 * The node is selected and the tree focused before editing starts, so the edit opens on a
	 * visible, focused row.
	 */
	public static <T extends MyTreeNode<? super T>> void edit(final JTree tree, final T node) {
		TreePath path = makePath(node);
		scrollToAndSelect(tree, path);
		tree.requestFocusInWindow();
		tree.startEditingAtPath(path);
	}

	public static TreePath[] makePaths(final TreeNode... nodes) {
		return CollectionUtils.transformArray(nodes, new CollectionUtils.Transformer<TreeNode, TreePath>() {
			@Override
			public TreePath transform(TreeNode value) {
				return makePath(value);
			}
		}, TreePath.class);
	}

	public static <T extends MyTreeNode<? super T>> TreePath[] makePaths(final T... nodes) {
		return CollectionUtils.transformArray(nodes, new CollectionUtils.Transformer<MyTreeNode, TreePath>() {
			@Override
			public TreePath transform(MyTreeNode value) {
				return makePath(value);
			}
		}, TreePath.class);
	}

	/**
	 * The recursion adds ancestors before the node, so the path runs from the root. A node C under
	 * B under root A gives [A, B, C]; a node with no parent gives a one-element path.
	 */
	public static TreePath makePath(TreeNode node) {
		ArrayList<TreeNode> list = new ArrayList<TreeNode>();
		makePath(list, node);
		return new TreePath(list.toArray());
	}

	private static void makePath(ArrayList<TreeNode> list, TreeNode node) {
		if (node.getParent() != null)
			makePath(list, node.getParent());
		list.add(node);
	}

	public static <T extends MyTreeNode<? super T>> TreePath makePath(T node) {
		ArrayList<T> list = new ArrayList<T>();
		makePath(list, node);
		return new TreePath(list.toArray());
	}

	private static <T extends MyTreeNode<? super T>> void makePath(ArrayList<T> list, MyTreeNode node) {
		if (node.getParent() != null)
			makePath(list, node.getParent());
		list.add((T) node);
	}

	/**
	 * The child count is read once, when the iterable is created, so children added later are not
	 * returned. getNext yields null once the index reaches that count.
	 */
	public static Iterable<TreeNode> treeNodeChildren(final TreeNode node) {
		return CollectionUtils.oneTimeIterable(new CollectionUtils.SimpleIterator<TreeNode>() {
			int index;
			int count = node.getChildCount();

			@Override
			protected TreeNode getNext() {
				if (index < count)
					return node.getChildAt(index++);
				return null;
			}

		});
	}

	/**
	 * The tree's model must be a TreeModelBase, or the cast fails. Selected nodes are removed one
	 * by one in selection order, and nothing happens when no row is selected.
	 */
	public static <T extends MyTreeNode<T>> void deleteSelectedPaths(JTree tree) {
		TreeModelBase<T> model = (TreeModelBase<T>) tree.getModel();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths == null || paths.length == 0)
			return;

		for (TreePath path : paths) {
			T node = (T) path.getLastPathComponent();
			model.removeNode(node);
		}
	}

	public static <T extends MyTreeNode<? super T>> void expandPath(JTree tree, T node) {
		tree.expandPath(makePath(node));
	}

	public static <T extends MyTreeNode<? super T>> void collapsePath(JTree tree, T node) {
		tree.collapsePath(makePath(node));
	}

	/**
	 * Parents are compared by identity, and a node is never its own ancestor. A root node gives
	 * false.
	 */
	public static <T extends MyTreeNode<T>> boolean isAncestorOf(T ancestor, T node) {
		if (node.getParent() == null)
			return false;
		if (node.getParent() == ancestor)
			return true;
		return isAncestorOf(ancestor, node.getParent());
	}

	/**
	 * Returns the nearest ancestor that is an instance of clazz. The node itself is not checked,
	 * and null comes back when no ancestor matches.
	 */
	public static <T extends MyTreeNode, A extends MyTreeNode> A getAncestorOfType(T node, Class<A> clazz) {
		if (node.getParent() == null)
			return null;
		if (clazz.isInstance(node.getParent()))
			return (A) node.getParent();
		return getAncestorOfType((T) node.getParent(), clazz);
	}

	/**
	 * Returns null both when nothing is selected and when the selected node is not of the
	 * requested type.
	 */
	public static <T> T getSelectedNode(JTree tree, Class<T> name) {
		TreePath path = tree.getSelectionPath();
		if (path == null)
			return null;
		Object object = path.getLastPathComponent();
		if (name.isInstance(object))
			return (T) object;
		return null;
	}

}
