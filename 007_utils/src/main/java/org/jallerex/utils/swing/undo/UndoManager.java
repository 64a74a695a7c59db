/*
 * Keeps a linear history of undo records with a cursor: entries before queuePosition can be undone
 * and entries after it can be redone. add inserts at the cursor and drops the redo tail, unless a
 * group is open or an undo or redo is running. Groups are opened and closed in nested pairs.
 * Closing a group turns its records into one entry. The history is trimmed to capacity from the
 * oldest end.
 */
package org.jallerex.utils.swing.undo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

import org.jallerex.utils.logging.LoggerUtils;

public class UndoManager {

	private ArrayList<UndoRecord> undoQueue = new ArrayList<UndoRecord>();
	private int queuePosition = 0;

	private Object context;
	/**
	 * Set while undo or redo runs, so records produced by the undone action are not added to the
	 * history.
	 */
	private boolean processing;

	private int capacity = 100;

	public UndoManager(Object context) {
		this.context = context;
	}

	/**
	 * While any group is open, the record goes to the innermost group and the history is left
	 * alone.
	 */
	public void add(UndoRecord record) {
		if (processing)
			return;
		fine("adding undo record {0}", record);
		if (!groups.isEmpty()) {
			groups.peek().records.add(record);
			return;
		}

		// A new action invalidates everything that could be redone.
		undoQueue.subList(queuePosition, undoQueue.size()).clear();
		if (canUndo()) {
			UndoRecord last = getRecordToBeUndone();
			// A true result means the last record absorbed this one, so no new entry is made.
			if (last.mergeWith(record))
				return;
		}
		undoQueue.add(queuePosition++, record);
		// With capacity 100 and position 101, extra is 1: index 0 is removed and the position
		// drops back to 100.
		if (queuePosition > capacity) {
			int extra = queuePosition - capacity;
			undoQueue.subList(0, extra).clear();
			queuePosition -= extra;
		}
	}

	private void fine(String message, UndoRecord record) {
		LoggerUtils.fine(UndoManager.class, message, record.getDisplayName(Locale.ENGLISH) +
				" " + record.toString());
	}

	public void undo() {
		processing = true;
		try {
			if (!canUndo())
				return;
			UndoRecord record = undoQueue.get(--queuePosition);
			record.undo();
		}
		finally {
			processing = false;
		}
	}

	public void redo() {
		processing = true;
		try {
			if (!canRedo())
				return;
			UndoRecord record = undoQueue.get(queuePosition++);
			record.redo();
		}
		finally {
			processing = false;
		}
	}

	public boolean canUndo() {
		return queuePosition > 0;
	}

	public boolean canRedo() {
		return queuePosition < undoQueue.size();
	}

	public String getUndoDisplayName(Locale locale) {
		UndoRecord record = getRecordToBeUndone();
		return record != null ? record.getDisplayName(locale) : null;
	}

	public String getRedoDisplayName(Locale locale) {
		UndoRecord record = getRecordToBeRedone();
		return record != null ? record.getDisplayName(locale) : null;
	}

	public UndoRecord getRecordToBeUndone() {
		return canUndo() ? undoQueue.get(queuePosition - 1) : null;
	}

	public UndoRecord getRecordToBeRedone() {
		return canRedo() ? undoQueue.get(queuePosition) : null;
	}

	public Object getContext() {
		return context;
	}


	private static class Group {
		private ArrayList<UndoRecord> records = new ArrayList<UndoRecord>();
		private String displayName;

		public Group(String displayName) {
			this.displayName = displayName;
		}
	}

	private Stack<Group> groups = new Stack<Group>();

	public void startUndoGroup(String displayName) {
		groups.push(new Group(displayName));
	}

	/**
	 * Throws EmptyStackException without a matching start. An empty group adds nothing, and one
	 * record is added unwrapped. When groups are nested, add passes the result into the enclosing
	 * group.
	 */
	public void endUndoGroup() {
		Group group = groups.pop();
		if (group.records.size() == 1)
			add(group.records.get(0));
		else if (group.records.size() > 1) {
			CompoundUndoRecord compound = new CompoundUndoRecord(group.displayName, group.records.toArray(new UndoRecord[group.records.size()]));
			add(compound);
		}
	}

}
