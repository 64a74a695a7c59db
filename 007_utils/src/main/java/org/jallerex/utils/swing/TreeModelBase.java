/*
 * Swing TreeModel over MyTreeNode objects that answers JTree queries straight from each node's
 * child list. The mutating helpers change that list first, then send a matching TreeModelEvent,
 * built from TreeUtils.makePath of the parent, to every registered listener, and finally call the
 * fireModified hook. The static forms take a model that may be null, so a tree can be edited with
 * no model and no events. The other fire methods let callers announce changes made to nodes
 * directly, from a single node up to a whole subtree.
 */
package org.jallerex.utils.swing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TitleProvider;

public class TreeModelBase<T extends MyTreeNode<T>> implements TreeModel 
{
	/**
	 * Placeholder model whose root is a new childless node with an empty label on each call, so
	 * two calls never return the same object.
	 */
	public static class Null extends TreeModelBase
	{
		@Override
		public MyTreeNode getRoot()
		{
			return new SimpleTreeNode() {
				@Override
				public String toString()
				{
					return "";
				}
			};
		}		
	}
	
	/**
	 * Left null by the no-argument constructor; replace swaps it when the replaced node has no
	 * parent.
	 */
	protected T root;

	public TreeModelBase() {}
	
	public TreeModelBase(final T root)
	{
		this.root = root;
	}

	@Override
	public T getRoot()
	{
		return root;
	}

	@Override
	public int getChildCount(final Object parent)
	{
		return ((MyTreeNode)parent).getChildren().size();
	}

	@Override
	public boolean isLeaf(final Object node)
	{
		return ((MyTreeNode)node).getChildren().isEmpty();
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getChild(final Object parent, final int index)
	{
		return (T)((MyTreeNode)parent).getChildren().get(index);
	}

	@Override
	public int getIndexOfChild(final Object parent, final Object child)
	{
		// Returns -1 when the child is not in the parent's list.
		return ((MyTreeNode)parent).getChildren().indexOf((MyTreeNode)child);
	}

	/**
	 * Edits made in the view are dropped: no node changes and no event fires.
	 */
	@Override
	public void valueForPathChanged(final TreePath path, final Object newValue)
	{
	}

	private ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

	@Override
	public void addTreeModelListener(final TreeModelListener l)
	{
		listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(final TreeModelListener l)
	{
		listeners.remove(l);
	}

	public void fireItemAdded(final T parent, final int index, final T child)
	{
		final TreeModelEvent event = new TreeModelEvent(
				this,
				TreeUtils.makePath(parent),
				new int[] { index },
				new Object[] { child });

		for(final TreeModelListener listener : listeners)
			listener.treeNodesInserted(event);
	}

	/**
	 * Indices and children pair up by position, so both arrays should have the same length.
	 */
	public void fireItemsAdded(final T parent, final int[] indices, final T[] children)
	{
		final TreeModelEvent event = new TreeModelEvent(
				this,
				TreeUtils.makePath(parent),
				indices,
				children);

		for(final TreeModelListener listener : listeners)
			listener.treeNodesInserted(event);
	}

	public void fireItemRemoved(final T parent, final int index, final T child)
	{
		final TreeModelEvent event = new TreeModelEvent(
				this,
				TreeUtils.makePath(parent),
				new int[] { index },
				new Object[] { child });

		for(final TreeModelListener listener : listeners)
			listener.treeNodesRemoved(event);
	}

	public void fireItemsRemoved(final T parent, final int[] indices, final T[] children)
	{
		final TreeModelEvent event = new TreeModelEvent(
				this,
				TreeUtils.makePath(parent),
				indices,
				children);

		for(final TreeModelListener listener : listeners)
			listener.treeNodesRemoved(event);
	}

	public void fireNodeChanged(final T node)
	{
		final T parent = node.getParent();
		// A node with a parent is named by its index in that parent; the root has no parent, so
		// its event holds only its own path.
		final TreeModelEvent event = parent != null ?
				new TreeModelEvent(
						this,
						TreeUtils.makePath(parent),
						new int[] { parent.getChildren().indexOf(node) },
						new Object[] { node })
						:
				new TreeModelEvent(this, TreeUtils.makePath(node));

		for(final TreeModelListener listener : listeners)
			listener.treeNodesChanged(event);
	}

	public void fireNodeStructureChanged(final T node)
	{
		final TreeModelEvent event = new TreeModelEvent(this, TreeUtils.makePath(node));
		for(final TreeModelListener listener : listeners)
			listener.treeStructureChanged(event);
	}

	/**
	 * Passes the caller's event on unchanged.
	 */
	public void fireTreeStructureChanged(final TreeModelEvent e)
	{
		for(final TreeModelListener listener : listeners)
			listener.treeStructureChanged(e);
	}
	
	public void fireTreeChanged()
	{
		fireNodeStructureChanged(root);
	}

	public void fireAllNodesChanged()
	{
		fireAllNodesChanged(root);
	}

	public void fireAllNodesChanged(final T node)
	{
		fireNodeChanged(node);
		fireChildNodesChanged(node);
	}

	/**
	 * Fires for each ancestor in turn, nearest first, up to the root; the node itself gets no
	 * event.
	 */
	public void fireParentsChanged(final T node)
	{
		final T parent = node.getParent();
		if(parent != null)
		{
			fireNodeChanged(parent);
			fireParentsChanged(parent);
		}
	}

	/**
	 * Sends one treeNodesChanged event for each node that has children, naming all of them at
	 * once, then recurses; leaves end the recursion.
	 */
	private void fireChildNodesChanged(final T node)
	{
		final List<? extends T> children = node.getChildren();
		if(children.size() > 0)
		{
			final TreeModelEvent event = new TreeModelEvent(
						this,
						TreeUtils.makePath(node),
						ArrayUtils.createIntegerSeries(0, 1, children.size()),
						children.toArray(new Object[children.size()]));

			for(final TreeModelListener listener : listeners)
				listener.treeNodesChanged(event);

			for(final T child : children)
				fireChildNodesChanged(child);
		}
	}

	public void addNode(final T parent, final T child)
	{
		addNode(this, parent, child);
	}

	public static <T extends MyTreeNode<T>> void addNode(final TreeModelBase<T> model, final T parent, final T child)
	{
		// The size is read before the add, so it is the index the appended child gets: with three
		// children, the new one is at index 3.
		final int index = parent.getChildren().size();
		((List<T>) parent.getChildren()).add(child);
		if(model != null)
		{
			model.fireItemAdded(parent, index, child);
			model.fireModified();
		}
	}

	public void addNode(final T parent, final int index, final T child)
	{
		addNode(this, parent, index, child);
	}

	/** An index of -1 appends the child at the end. */
	public static <T extends MyTreeNode<T>> void addNode(final TreeModelBase<T> model, final T parent, final int index, final T child)
	{
		final List parentChildren = parent.getChildren();
		// With four children, an index of -1 becomes 4, which appends the child.
		final int newIndex = index == -1 ? parentChildren.size() : index;
		parentChildren.add(newIndex, child);
		if(model != null)
		{
			model.fireItemAdded(parent, newIndex, child);
			model.fireModified();
		}
	}

	public static <T extends MyTreeNode<T>> void removeNode(final TreeModelBase<T> model, final T node)
	{
		// A node without a parent, such as the root, is left in place and no event fires.
		final T parent = node.getParent();
		if(parent == null)
			return;

		// The index is found before removal, so the event reports where the node was.
		final int index = parent.getChildren().indexOf(node);
		parent.getChildren().remove(index);
		if(model != null)
		{
			model.fireItemRemoved(parent, index, node);
			model.fireModified();
		}
	}

	public static <T extends MyTreeNode<T>> void removeNode(final TreeModelBase<T> model, final T parent, final int index)
	{
		if(parent == null)
			return;

		// The removed child comes back from remove and goes into the event.
		final T child = parent.getChildren().remove(index);
		if(model != null)
		{
			model.fireItemRemoved(parent, index, child);
			model.fireModified();
		}
	}

	public void removeNode(final T node)
	{
		removeNode(this, node);
	}

	public void removeNode(final T parent, final int index)
	{
		removeNode(this, parent, index);
	}

	/**
	 * Replacing the root swaps the field and fires a full structure change. Otherwise the old node
	 * is removed and the new one is inserted at its index, each with its own event, and
	 * fireModified runs once at the end.
	 */
	public void replace(final T oldNode, final T newNode)
	{
		final T parent = oldNode.getParent();
		if(parent == null)
		{
			root = newNode;
			fireTreeChanged();
		}
		else
		{
			final int index = parent.getChildren().indexOf(oldNode);
			parent.getChildren().remove(index);
			fireItemRemoved(parent, index, oldNode);

			((List<T>) parent.getChildren()).add(index, newNode);
			fireItemAdded(parent, index, newNode);
		}
		fireModified();
	}

	/**
	 * Hook run after each helper that changes the tree; it does nothing here.
	 */
	protected void fireModified()
	{
	}

	public void removeNodes(final T parent, final int from, final int to)
	{
		removeNodes(this, parent, from, to);
	}

	public static <T extends MyTreeNode<T>> void removeNodes(final TreeModelBase<T> model, final T parent, final int from, final int to)
	{
		if(parent == null)
			return;
		
		// Removes from inclusive to exclusive. A value of to below from gives a negative array
		// size, and the array creation throws.
		final int[] indices = new int[to - from];
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final T[] children = (T[]) new MyTreeNode[to - from];
		// each removal shifts the rest down, so always remove at "from"
		for(int i = from; i < to; i++)
		{
			// Indices are the original positions: from 2 to 5 removes the nodes once at 2, 3 and 4
			// and reports 2, 3 and 4.
			indices[i - from] = i;
			children[i - from] = parent.getChildren().remove(from);
		}
		if(model != null)
		{
			model.fireItemsRemoved(parent, indices, children);
			model.fireModified();
		}
	}

	public String getAsText(final boolean showRoot)
	{
		final StringBuilder b = new StringBuilder();
		// Without the root, its children are listed at level 0.
		if(showRoot)
			getAsText(b, getRoot(), 0);
		else
			for(final T c : getRoot().getChildren())
				getAsText(b, c, 0);
		return b.toString();
	}

	public String getAsText(final T node)
	{
		final StringBuilder b = new StringBuilder();
		this.getAsText(b, node, 0);
		return b.toString();
	}

	/**
	 * Indents two spaces per level, uses the English title when the node is a TitleProvider and
	 * toString otherwise, and ends each line with CRLF. A grandchild of the start node is indented
	 * four spaces.
	 */
	private void getAsText(final StringBuilder b, final T node, final int level)
	{
		b.append(StringUtils.createString(' ', 2 * level));
		if(node instanceof TitleProvider)
			b.append(((TitleProvider) node).getTitle(Locale.ENGLISH));
		else
			b.append(node);
		b.append("\r\n");
		for(final T c : node.getChildren())
			getAsText(b, c, level + 1);
	}
}
