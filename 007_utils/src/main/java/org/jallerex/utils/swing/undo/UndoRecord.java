/*
 * Contract for one reversible action that the undo manager can undo, redo, merge, name and size.
 */
package org.jallerex.utils.swing.undo;

import java.util.Locale;

public interface UndoRecord {

	final int INST_OVERHEAD = 8;

	/**
	 * Returns true when the given record was absorbed into this one.
	 */
	boolean mergeWith(UndoRecord record);

	void undo();

	void redo();

	String getDisplayName(Locale locale);

	int estimateMemoryConsumption();

}
