/*
 * Batches cell insertion: addCell inserts each cell into the table at once and records the
 * returned index, and finish reports all indexes and cells in one notification.
 */
package org.jallerex.richDoc.model;

import java.util.ArrayList;

import org.jallerex.utils.lang.ArrayUtils;

public class TableModifier {
	ArrayList<Integer> addedIndexes = new ArrayList<Integer>();
	ArrayList<ICell> addedChildren = new ArrayList<ICell>();
	private TableBase table;
	
	public TableModifier(TableBase table) {
		this.table = table;
	}
	
	public void addCell(int col, int row, ICell cell) {
		addedIndexes.add(table.addCell(col, row, cell));
		addedChildren.add(cell);
	}

	/**
	 * The two arrays are parallel, in insertion order; the lists are never cleared, so calling
	 * finish twice reports the same cells again.
	 */
	public void finish() {
	    table.notifyChildrenAdded(
	    		ArrayUtils.toIntArray(addedIndexes), 
	    		addedChildren.toArray(new ICell[addedChildren.size()]));
	}
}
