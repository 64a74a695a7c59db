/*
 * Bundles several undo records into one step, so they are undone and redone together under a
 * single display name.
 */
package org.jallerex.utils.swing.undo;

import java.util.Locale;

public class CompoundUndoRecord extends AbstractUndoRecord {
	private UndoRecord[] records;

	private String displayName;

	/**
	 * The varargs array is stored as given and not copied, so the caller must not change it
	 * afterwards.
	 */
	public CompoundUndoRecord(String displayName, UndoRecord... records) {
		super();
		this.displayName = displayName;
		this.records = records;
	}

	@Override
	public void undo() {
		// Undoes in reverse order, so later steps are rolled back before the earlier steps they
		// may build on.
		for (int i = records.length - 1; i >= 0; i--)
			records[i].undo();
	}

	@Override
	public void redo() {
		for (UndoRecord r : records)
			r.redo();
	}

	/**
	 * Sums the children's estimates and adds nothing for this wrapper, so an empty compound
	 * reports 0.
	 */
	@Override
	public int estimateMemoryConsumption() {
		int size = 0;
		for (UndoRecord r : records)
			size += r.estimateMemoryConsumption();
		return size;
	}

	@Override
	public String getDisplayName(Locale locale) {
		return displayName;
	}

	/**
	 * Lists each child's toString on its own indented line after a fixed header.
	 */
	public String toString() {
		StringBuilder b = new StringBuilder("Compound record");
		for (UndoRecord r : records) {
			b.append("\r\n\t").append(r.toString());
		}
		return b.toString();
	}

}
