package org.jallerex.richDoc.model;

import java.util.List;

import org.jallerex.richDoc.view.CaretModel;

/**
 * A content element holding an ordered list of children of type C. See
 * {@link CompoundContentElement}.
 */
public interface ICompoundContentElement<C extends IContentElement> extends IContentElement, Iterable<C> {
	List<C> getChildren();

	int getChildCount();

	C getChild(int index);

	int indexOf(C child);

	/**
	 * Returns the index after the added child.
	 */
	int addChild(C child);

	int addChild(C child, boolean notify);

	int addChild(int index, C child, boolean notify);

	int addChildren(C[] elements, int index);

	void addChildren(C[] elements, int[] indices);

	C removeChild(int index, boolean notify);

	C removeChild(C child);

	/**
	 * end is exclusive.
	 */
	void removeChildren(int start, int end);

	void removeChildren(int[] indices);

	void removeChildren(C[] elements);

	CaretModel updateConsistency(int index);

	ICompoundContentElement<C> clone(CloneContext context);
}
