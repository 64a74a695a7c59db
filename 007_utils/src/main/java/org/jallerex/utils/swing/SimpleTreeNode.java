/*
 * Tree node holding a parent link and, unless a subclass overrides getChildren, no children. Both
 * ancestor lookups walk the parent chain recursively until a match or a null parent.
 */
package org.jallerex.utils.swing;

import java.util.Collections;
import java.util.List;

public class SimpleTreeNode<T extends SimpleTreeNode> implements MyTreeNode<T> {

	protected T parent;

	public T getParent() {
		return parent;
	}

	public SimpleTreeNode() {
	}

	public SimpleTreeNode(T parent) {
		this.parent = parent;
	}

	public List<? extends T> getChildren() {
		return Collections.emptyList();
	}

	public boolean isAncestor(T ancestor) {
		return isAncestor(this, ancestor);
	}

	@SuppressWarnings("unchecked")
	public <TT extends T> TT getAncestorOfClass(Class<TT> type) {
		if (type.isInstance(this))
			return (TT) this;
		T p = getParent();
		if (p == null)
			return null;
		return (TT) p.getAncestorOfClass(type);
	}

	/**
	 * The walk starts at the parent, so a node is never its own ancestor. Because every chain ends
	 * in a null parent, passing a null ancestor returns true.
	 */
	public static <T extends MyTreeNode> boolean isAncestor(T child, T ancestor) {
		MyTreeNode parent = child.getParent();
		if (parent == ancestor)
			return true;
		if (parent == null)
			return false;
		return isAncestor(parent, ancestor);
	}
}
