package org.jallerex.richDoc.model;

import org.jallerex.utils.swing.undo.AbstractUndoRecord;

/**
 * Undoes the addition of children: undo removes them again, redo puts them back at their indices.
 */
public class ChildrenAddedUndoRecord extends AbstractUndoRecord {
	private ICompoundContentElement parent;
	private int[] indices;
	private IContentElement[] elements;

	public ChildrenAddedUndoRecord(ICompoundContentElement parent, int[] indices, IContentElement[] elements) {
		super("Add");
		this.parent = parent;
		this.indices = indices;
		this.elements = elements;
	}

	@Override
	public void undo() {
		parent.removeChildren(indices);
	}

	@Override
	public void redo() {
		parent.addChildren(elements, indices);
	}
}
