/*
 * Base for undo records that stores an optional display name and returns it for every locale,
 * never merges, and estimates a fixed 128.
 */
package org.jallerex.utils.swing.undo;

import java.util.Locale;

public abstract class AbstractUndoRecord implements UndoRecord {
	private String name;

	/**
	 * Leaves the name null, so getDisplayName returns null unless a subclass overrides it.
	 */
	public AbstractUndoRecord() {
	}

	public AbstractUndoRecord(String name) {
		this.name = name;
	}

	@Override
	public boolean mergeWith(UndoRecord record) {
		return false;
	}

	@Override
	public String getDisplayName(Locale locale) {
		return name;
	}

	@Override
	public int estimateMemoryConsumption() {
		return 128;
	}
}
