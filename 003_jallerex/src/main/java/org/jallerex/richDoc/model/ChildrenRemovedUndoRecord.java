/*
 * Stores the parent, the indices and the removed elements in parallel arrays; undo hands them back
 * to addChildren and redo to removeChildren, so both directions act on the same positions.
 */
package org.jallerex.richDoc.model;

import org.jallerex.utils.swing.undo.AbstractUndoRecord;

/**
 * Undoes the removal of children: undo puts them back at their indices, redo removes them again.
 */
public class ChildrenRemovedUndoRecord extends AbstractUndoRecord {
	private ICompoundContentElement parent;
	private int[] indices;
	private IContentElement[] elements;

	/**
	 * The single-child form wraps index and element into one-element arrays.
	 */
	public ChildrenRemovedUndoRecord(ICompoundContentElement parent, int index, IContentElement element) {
		this(parent, new int[] { index }, new IContentElement[] { element });
	}

	public ChildrenRemovedUndoRecord(ICompoundContentElement parent, int[] indices, IContentElement[] elements) {
		super("Remove");
		this.parent = parent;
		this.indices = indices;
		this.elements = elements;
	}

	@Override
	public void undo() {
		// addChildren inserts in array order, so the indices have to ascend; removeChildren sorts
		// them before it builds this record.
		parent.addChildren(elements, indices);
	}

	@Override
	public void redo() {
		parent.removeChildren(indices);
	}
}
