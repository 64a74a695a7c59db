/*
 * Keeps a table as a flat, row-ordered list of cells, where each cell carries its upper-left grid
 * position and its row and column spans, and is grouped into a row through its style parent. A
 * lazily built position cache maps every covered grid point to its cell and supplies the row and
 * column counts; any change to positions or spans flushes it so the next lookup rebuilds it.
 * Insert, delete and merge operations first shift positions and spans, then add or remove
 * children, then report to the owning Document with undo records whose undo and redo replay the
 * same shift helpers. Deletions and merges end by removing rows or columns in which no cell starts
 * any more, and checkConsistency verifies that the grid is covered exactly once.
 */
package org.jallerex.richDoc.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.SmallMap;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TextGraphics;

@SuppressWarnings("unchecked")
public abstract class TableBase<C extends ICell> extends CompoundContentElement<C> implements ITable<C> {
	private static final boolean DEBUG = true;

	public TableBase(final String tagName) {
		super(tagName);
	}

	public TableBase(final String tagName, final String clazz) {
		super(tagName, clazz);
	}

	public TableBase(final String tagName, final String clazz, final String id)
	{
		super(tagName, clazz, id);
	}


	/**
	 * Cells are written in child order, and a row element is opened each time the style parent
	 * changes, so all cells of one row must sit next to each other in children for that row to be
	 * written once; an empty table writes no row elements.
	 */
	@Override protected void writeChildren(final WriteXmlContext context)
	{
		TableRow<C> oldRow = null;

		for (C cell : children) {
			TableRow<C> row = (TableRow<C>) cell.getStyleParent();
			if (row != oldRow)
			{
				if (oldRow != null)
					oldRow.closeXml(context);
				row.openXml(context);
				oldRow = row;
			}
			cell.writeXml(context);
		}
		if (oldRow != null)
			oldRow.closeXml(context);
	}

	@Override
	public TableBase<C> setCustomStyleValue(StyleValue value) {
		return (TableBase<C>) super.setCustomStyleValue(value);
	}

	/**
	 * A count of -1 means the counts are stale, and reading one rebuilds the whole position cache
	 * from the children.
	 */
	@Override
	public int getCols() {
		if (cols == -1)
			buildPositionCache();
		return cols;
	}

	@Override
	public int getRows() {
		if (rows == -1)
			buildPositionCache();
		return rows;
	}

    /**
     * Algorithm for calculating absolute position of the cell (its upper left corner). There is some limitation to this algorithm 
     * and it is this: it wont jump layered paritions(sets of columns) - partition must be layed out fully before 
     * you lay out next partition.
     * For example, if you have n columns in current table, and new is of order of m, n > m, you wont be able to lay out m-th cell
     * on column n if column n is has occupied cells from before layout.
     */
    public void layoutCells() {
    	// An empty table has no first cell from which to take the starting row, so it is left
    	// untouched.
    	if (children.isEmpty())
    		return;
        final HashSet<IntPoint> occupiedCells = new HashSet<IntPoint>();

        int y = 0;
        int x = 0;
        TableRow<C> prevRow = (TableRow<C>) children.get(0).getStyleParent();

        for (C cell : children) {
			final TableRow<C> row = (TableRow<C>) cell.getStyleParent();
			// Walking the children in order, each change of style parent moves to the next grid
			// row and restarts at column 0, so rows count by row elements, not by stored
			// positions.
			if (row != prevRow)
			{
				y++;
				x = 0;
				prevRow = row;
			}

            // calculate position of the cell on the fly
            // depends on the position of previously layed out cells!!!
            while (occupiedCells.contains(new IntPoint(x, y))) {
                ++x; // skip occupied cell
            }
            // calculate absolute position of the cell(its upper left corner)
            cell.setUpperLeftCorner(new IntPoint(x, y));

            if (cell.getRowSpan() > 1) {
                for (int j = 0; j < cell.getRowSpan(); j++) {
                    for (int i = 0; i < cell.getColSpan(); i++) {
                        occupiedCells.add(new IntPoint(x + i, y + j));
                    }
                }
            }
            x += cell.getColSpan();
        }
    }


	//TODO: consider optimization to make faster
	public boolean canMergeRight(C cell)
	{
		// Probes the grid point just past the cell's right edge, e.g. a cell at (1,0) with colSpan
		// 2 probes (3,0); merging is allowed only if that neighbour covers exactly the same rows,
		// so the merged cell stays a rectangle.
		C rightSibling = getCellAt(cell.getUpperLeftCorner().plus(cell.getColSpan(), 0));
		return rightSibling != null && rightSibling.getRowRange().equals(cell.getRowRange());
	}

	public void mergeRight(final C cell)
	{
        // Runs as one atomic action: the neighbour's content moves into the cell, the neighbour is
        // removed without its own event, and the cell widens by the neighbour's span. It relies on
        // canMergeRight having returned true, since the neighbour found here is used directly.
        final Document doc = getDocument();
        doc.runAtomicAction("Merge Cell", new Runnable() {
			public void run() {
				final C rightSibling = getCellAt(cell
						.getUpperLeftCorner().plus(cell.getColSpan(), 0));
				if (!rightSibling.isEmpty())
					CompoundContentElement.moveChildren(rightSibling, cell);
	
		        // The index is taken before removal because it is needed both for removeChild and
		        // for the event and undo record that follow.
		        final int index = TableBase.this.indexOf(rightSibling);
		        TableBase.this.removeChild(index, false);
	
		        cell.setColSpan(cell.getColSpan() + rightSibling.getColSpan());
		        // The span just changed, so cached positions and counts are stale until rebuilt.
		        TableBase.this.flushPositionCache();
	
	            // The undo record narrows the span again on undo and widens it on redo, alongside
	            // the child removal and reinsertion done by its base class.
	            doc.fireChildRemoved(TableBase.this, index, rightSibling, new ChildrenRemovedUndoRecord(TableBase.this, index, rightSibling) {
	                @Override
	                public void undo() {
	                    cell.setColSpan(cell.getColSpan() - rightSibling.getColSpan());
	                    super.undo();
	                }
	                @Override
	                public void redo() {
	                    cell.setColSpan(cell.getColSpan() + rightSibling.getColSpan());
	                    super.redo();
	                }
	            });
		        // A merge can leave a column in which no cell starts, e.g. when every row of a
		        // two-column table merges right; such columns are deleted here.
		        TableBase.this.compressColumnStructure();
				doc.fireContentChanged(TableBase.this);
			}
		});
	}


	//TODO: consider optimization to make faster
	public boolean canMergeBottom(C cell)
	{
		// Probes the point just below the cell's bottom edge, e.g. a cell at (0,1) with rowSpan 2
		// probes (0,3); merging needs the same column range on both cells.
		C bottomSibling = getCellAt(cell.getUpperLeftCorner().plus(0, cell.getRowSpan()));
		return bottomSibling != null && bottomSibling.getColumnRange().equals(cell.getColumnRange());
	}

	public void mergeBottom(final C cell)
	{
        // Vertical counterpart of mergeRight: content moves up into the cell, the lower neighbour
        // is removed and the row span grows by the neighbour's row span, with the same
        // precondition on canMergeBottom.
        final Document doc = getDocument();
        doc.runAtomicAction("Merge Cell", new Runnable() {
			public void run() {
				final C bottomSibling = getCellAt(cell
						.getUpperLeftCorner().plus(0, cell.getRowSpan()));
				if (!bottomSibling.isEmpty())
					CompoundContentElement.moveChildren(bottomSibling, cell);
	
		        final int index = TableBase.this.indexOf(bottomSibling);
		        TableBase.this.removeChild(index, false);
	
		        cell.setRowSpan(cell.getRowSpan() + bottomSibling.getRowSpan());
		        TableBase.this.flushPositionCache();
	
	            doc.fireChildRemoved(TableBase.this, index, bottomSibling, new ChildrenRemovedUndoRecord(TableBase.this, index, bottomSibling) {
	                @Override
	                public void undo() {
	                    cell.setRowSpan(cell.getRowSpan() - bottomSibling.getRowSpan());
	                    super.undo();
	                }
	                @Override
	                public void redo() {
	                    cell.setRowSpan(cell.getRowSpan() + bottomSibling.getRowSpan());
	                    super.redo();
	                }
	            });
		        // Merging downwards can leave a row in which no cell starts, and that row is then
		        // deleted.
		        TableBase.this.compressRowStructure();
				doc.fireContentChanged(TableBase.this);
			}
		});
	}




	@Override
	public void deleteColumn(int column) {
		deleteColumn(column, true);
	}

	private void deleteColumn(int column, boolean notifyTableChange) {
		deleteColumns(new IntRange(column, column + 1), notifyTableChange);
	}

    /**
     * Positions and spans are shifted and the affected children removed whether or not
     * notifyTableChange is set; the flag only decides whether an undo record is added and events
     * are fired.
     */
    @Override
    public void deleteColumns(final IntRange columnRange, boolean notifyTableChange) {
    	final ArrayList<Integer> removedInices = new ArrayList<Integer>();
        final ArrayList<C> removedChildren = new ArrayList<C>();
    	final int[] stretchInfo = shiftCellsAfterColumnsRemoval(removedInices, removedChildren, columnRange);

    	// The shift walks the children backwards, so these indices come out in descending order,
    	// and removing each one leaves the indices still to be removed unchanged.
    	for (int i : removedInices)
    		removeChild(i, false);
        final Document doc = getDocument();

        if (notifyTableChange)
        	doc.runAtomicAction("Delete Columns", new Runnable() {
				public void run() {
		            // Reversing both lists gives ascending indices with their matching cells, the
		            // order the record and the event receive.
		            final int[] indices = ArrayUtils.toIntArray(CollectionUtils.createReversedList(removedInices));
		            final C[] elements = CollectionUtils.createReversedList(removedChildren).toArray((C[]) new ICell[removedChildren.size()]);
		            final ChildrenRemovedUndoRecord record = new ChildrenRemovedUndoRecord(TableBase.this, indices, elements) {
		                @Override
		                public void undo() {
		                	// Undo first puts positions and spans back using the stretch data
		                	// recorded during removal, so the reinserted cells land in a
		                	// consistent grid.
		                	shiftCellsAfterColumnsInsertion(columnRange, stretchInfo);
		                    super.undo();
		                }
		                @Override
		                public void redo() {
		                	shiftCellsAfterColumnsRemoval(new ArrayList<Integer>(), new ArrayList<C>(), columnRange);
		                    super.redo();
		                }
		            };
		            doc.addUndoRecord(record);
		            // Removing columns can leave a row whose only starting cell was removed, with
		            // the rest of it covered by cells from above; such rows are deleted.
		            compressRowStructure();
		            if (indices.length > 0) {
		            	doc.fireChildrenRemoved(TableBase.this, indices, elements, null);
		            	doc.fireContentChanged(TableBase.this);
		            }
				}
			});
    }

	/**
	 * Single-column form of shiftCellsAfterColumnsRemoval.
	 */
	private void shiftCellsAfterColumnRemoval(final ArrayList<Integer> removedIndices, final ArrayList<C> removedChildren, int columnIndex) {
		shiftCellsAfterColumnsRemoval(removedIndices, removedChildren, new IntRange(columnIndex, columnIndex + 1));
	}

    /**
     * Starts from every column index and drops each index where some cell starts; the remaining
     * ones are deleted highest first, so each deletion shifts only columns already handled.
     * Example: with starts in columns 0 and 2 of three, column 1 is deleted.
     */
    private void compressColumnStructure() {
    	TreeSet<Integer> columnsToDelete = new TreeSet<Integer>(Collections.reverseOrder());
    	for (int i = 0; i < getCols(); i++)
    		columnsToDelete.add(i);
        for (C cell : children)
        	columnsToDelete.remove(cell.getUpperLeftCorner().getX());

    	for (int column : columnsToDelete)
    		deleteColumn(column);
    }

    /**
     * Same scheme for rows: empty-start rows are found and deleted from the bottom up, each as a
     * notifying deletion.
     */
    private void compressRowStructure() {
    	TreeSet<Integer> rowsToDelete = new TreeSet<Integer>(Collections.reverseOrder());
    	for (int i = 0; i < getRows(); i++)
    		rowsToDelete.add(i);
        for (C cell : children)
        	rowsToDelete.remove(cell.getUpperLeftCorner().getY());

    	for (int row : rowsToDelete)
    		deleteRow(row, true);
    }




	@Override
    public void deleteRow(int rowIndex) {
		deleteRow(rowIndex, true);
    }

	/**
	 * Single-row form of deleteRows.
	 */
	private void deleteRow(int rowIndex, boolean notifyTableChange) {
		deleteRows(new IntRange(rowIndex, rowIndex + 1), notifyTableChange);
	}

    /**
     * Like deleteColumns, but the shift also rebinds cells to rows, and the RemovalContext it
     * returns lets undo restore both the spans and the original row bindings.
     */
    @Override
    public void deleteRows(final IntRange rowRange, boolean notifyTableChange) {
    	final ArrayList<Integer> removedIndexes = new ArrayList<Integer>();
    	final ArrayList<C> removedChildren = new ArrayList<C>();
    	final RemovalContext<C> context = shiftCellsAfterRowsRemoval(removedIndexes, removedChildren, rowRange);

    	for (int i : removedIndexes)
    		removeChild(i, false);

    	if (notifyTableChange) {
	        final Document doc = getDocument();
	        Runnable action = new Runnable() {		
				public void run() {
		            final int[] indices = ArrayUtils.toIntArray(CollectionUtils.createReversedList(removedIndexes));
		            final C[] elements = CollectionUtils.createReversedList(removedChildren).toArray((C[]) new ICell[removedChildren.size()]);
		            final ChildrenRemovedUndoRecord record = new ChildrenRemovedUndoRecord(TableBase.this, indices, elements) {
		                @Override
		                public void undo() {
		                	shiftCellsAfterRowsInsertion(rowRange, context);
		                    super.undo();
		                }
		                @Override
		                public void redo() {
		                	shiftCellsAfterRowsRemoval(new ArrayList<Integer>(), new ArrayList<C>(), rowRange);
		                    super.redo();
		                }
		            };
		            // Without a Document no undo record is stored and no events are fired, but
		            // column compression still runs.
		            if (doc != null)
		            	doc.addUndoRecord(record);
		        	// Removing rows can leave columns in which no cell starts, and these are
		        	// removed.
		        	compressColumnStructure();
		            if (indices.length > 0 && doc != null) {
		            	doc.fireChildrenRemoved(TableBase.this, indices, elements, null);
		            	doc.fireContentChanged(TableBase.this);
		            }
				}
			};
			if (doc != null)
				doc.runAtomicAction("Delete Row", action);
			else
				action.run();
    	}

    	// Runs after every row deletion, notifying or not, and throws IllegalStateException if the
    	// grid is no longer covered exactly once.
    	checkConsistency();
	}

	/**
	 * Scans the grid points of the row left to right and returns the style parent of the first
	 * cell that starts in that row, skipping cells that only pass through from above. Example: if
	 * (0,1) belongs to a cell starting at row 0 and (1,1) starts a cell, that cell's row is
	 * returned. Returns null if no cell starts in the row.
	 */
	public TableRow<C> getRow(int rowIndex) {
		int c = getCols();
		for (int i = 0; i < c; i++)
		{
			C cell = getCellAt(new IntPoint(i, rowIndex));
			if (cell != null && cell.getUpperLeftCorner().getY() == rowIndex)
				return (TableRow<C>) cell.getStyleParent();
		}
		return null;
	}



	/**
	 * Single-row form of shiftCellsAfterRowsRemoval, used when undoing an inserted row.
	 */
	private void shiftCellsAfterRowRemoval(final ArrayList<Integer> removedIndexes, final ArrayList<C> removedChildren, int rowIndex) {
		shiftCellsAfterRowsRemoval(removedIndexes, removedChildren, new IntRange(rowIndex, rowIndex + 1));
	}

    //TODO: nasty merging bugs on column span; row-strange, column-normal
	private int[] shiftCellsAfterColumnsRemoval(ArrayList<Integer> removedIndices, ArrayList<C> removedChildren, IntRange columnRange) {
    	int[] stretchInfo = new int[getRows() * 2];
        // Reverse order makes the collected removal indices descending, and no child is removed
        // during this loop, so each indexOf matches the final list.
        for (C cell : CollectionUtils.reverse(children)) {
        	boolean removed = false;
        	IntRange overlap = null;

        	IntRange cellCollRange = cell.getColumnRange();
			if (cellCollRange.overlaps(columnRange) || cellCollRange.getFrom() >= columnRange.getFrom()) {
        		if (cellCollRange.overlaps(columnRange)) {
        			overlap = cellCollRange.intersection(columnRange);
					// A cell lying wholly inside the removed columns disappears, and only its
					// index and the cell are collected for the caller to remove.
					if (overlap.getWidth() >= cellCollRange.getWidth()) {
						int index = children.indexOf(cell);
						removedIndices.add(index);
						removedChildren.add(cell);
						removed = true;

					} else {
						// A cell that starts before the range and ends after it matches neither
						// branch, so it is shrunk without a stretch record.
						if (cellCollRange.getTo() <= columnRange.getTo())
			                stretchInfo[2 * cell.getUpperLeftCorner().getY()] = overlap.getWidth();
						else if (cellCollRange.getFrom() >= columnRange.getFrom())
			                stretchInfo[2 * cell.getUpperLeftCorner().getY() + 1] = overlap.getWidth();
						cell.setColSpan(cell.getColSpan() - overlap.getWidth());
					}
        		}

        		// Cells starting exactly at range.from stay put; a cut cell that started inside
        		// the range moves to its start, and cells right of it move left by the range
        		// width.
        		if (cell.getUpperLeftCorner().getX() > columnRange.getFrom() && !removed) {
		                if (overlap != null) {
		                    cell.setUpperLeftCorner(new IntPoint(columnRange.getFrom(), cell.getUpperLeftCorner().getY()));
		                    continue;
		                } else
		                    cell.setUpperLeftCorner(cell.getUpperLeftCorner().minus(columnRange.getWidth(), 0));
		    	}
        	}
        }

        // Positions and spans changed, so the cache and counts must be rebuilt on next use.
        flushPositionCache();
        return stretchInfo;
	}


	/**
	 * Holds what shiftCellsAfterRowsRemoval changed, for shiftCellsAfterRowsInsertion to reverse:
	 * two stretch slots per column, indexed by the cut cell's start column, and the original style
	 * parent of each cell moved onto the following row.
	 */
	private static class RemovalContext<C> {
		/**
		 * Manager to remember row span sizes of cells along surrounding columns to removed range 
		 */
		private int[] stretchInfo;
        private SmallMap<C, IStyleElement> styleParents;

        /**
         * The array holds two slots for each column counted by the caller.
         */
        public RemovalContext(int cells) {
        	stretchInfo = new int[cells * 2];
            styleParents = new SmallMap();
		}

		/**
		 * Prints one line per column with its two stretch slots, then the remembered style
		 * parents.
		 */
		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
            for (int i = 0; i < stretchInfo.length / 2; i++)
            	b.append(stretchInfo[2 * i]).append(" ").append(stretchInfo[2 * i + 1]).append("\r\n");
            b.append(StringUtils.join(styleParents, ", "));
			return b.toString();
		}
	}
	
	/**
	 * Transposed form of the column-removal shift: slots are indexed by the cut cell's start
	 * column, and a cell whose top part is removed but that survives is rebound to the row
	 * starting just below the range, with its previous row kept in the context.
	 */
	private RemovalContext<C> shiftCellsAfterRowsRemoval(ArrayList<Integer> removedIndexes, ArrayList<C> removedChildren, IntRange rowRange) {
        RemovalContext<C> context = new RemovalContext<C>(getCols());
        // The following row is looked up before any position changes, because getRow reads the
        // position cache.
        TableRow<C> nextRow = getRow(rowRange.getTo());
        for (C cell : CollectionUtils.reverse(children)) {
        	IntRange cellRowRange = cell.getRowRange();
        	if (cellRowRange.overlaps(rowRange) || cellRowRange.getFrom() >= rowRange.getFrom()) {
        		boolean removed = false;
        		IntRange overlap = null;
        		if (cellRowRange.overlaps(rowRange)) {
        			overlap = cellRowRange.intersection(rowRange);

					if (overlap.getWidth() >= cellRowRange.getWidth()) {
						int index = children.indexOf(cell);
						removedIndexes.add(index);
						removedChildren.add(cell);
						removed = true;

					} else {
						if (cellRowRange.getTo() <= rowRange.getTo())
							context.stretchInfo[2 * cell.getUpperLeftCorner().getX()] = overlap.getWidth();
						else if (cellRowRange.getFrom() >= rowRange.getFrom())
							context.stretchInfo[2 * cell.getUpperLeftCorner().getX() + 1] = overlap.getWidth();
						cell.setRowSpan(cell.getRowSpan() - overlap.getWidth());
						
						// Only cells whose top lay inside the removed rows lose their row element,
						// so they take the next row's; cells starting above keep their own.
						if (cellRowRange.getFrom() >= rowRange.getFrom())
						{
							context.styleParents.put(cell, cell.getStyleParent());
							cell.setStyleParent(nextRow, false);
						}
					}
        		}

        		// As for columns: a cut cell that started inside the range moves up to its start,
        		// and cells lower down move up by the range width.
        		if (cell.getUpperLeftCorner().getY() > rowRange.getFrom() && !removed) {
		                if (overlap != null) {
		                    cell.setUpperLeftCorner(new IntPoint(cell.getUpperLeftCorner().getX(), rowRange.getFrom()));
		                    continue;
		                } else
		                    cell.setUpperLeftCorner(cell.getUpperLeftCorner().minus(0, rowRange.getWidth()));
		    	}
        	}
        }

        flushPositionCache();
        return context;
	}

	public void splitColumn(C cell) {
		//TODO: implement
	}

	@Override
	public void addColumn() {
        // Appends one single cell per existing row at column index getCols(); each addNewCell
        // updates the cache and counts in place, so the new cells are found at once. The row count
        // is read before the loop, so it is not affected by the new cells.
        final Document doc = getDocument();
        final int currentColumn = getCols();
        final int rows = getRows();
        final ArrayList<Integer> addedIndexes = new ArrayList<Integer>();
        final ArrayList<ICell> addedChildren = new ArrayList<ICell>();

        for (int j = 0; j < rows; j++)
        {
            int index = addNewCell(currentColumn, j);
            addedIndexes.add(index);
            addedChildren.add(getChild(index));
        }

        // fire the change
        int[] indices = ArrayUtils.toIntArray(addedIndexes);
        ICell[] elements = new ICell[addedChildren.size()];
        doc.fireChildrenAdded(this, indices, addedChildren.toArray(elements), new ChildrenAddedUndoRecord(this, indices, elements) {
			@Override
            public void undo() {
                super.undo();
            }
            @Override
            public void redo() {
                super.redo();
            }
        });
        doc.fireContentChanged(this);
	}

	@Override
	public void insertColumn(final int column) {
        // The shift runs first and returns the rows covered by cells straddling the insertion
        // column; those cells are widened instead, so no new cell is added in those rows. Example:
        // a cell at x=0 with colSpan 2 and an insert at 1 becomes colSpan 3.
        final Document doc = getDocument();
        final int rows = getRows();
        final ArrayList<Integer> addedIndexes = new ArrayList<Integer>();
        final ArrayList<ICell> addedChildren = new ArrayList<ICell>();

        HashSet<Integer> occupiedRows = shiftCellsAfterColumnInsertion(column);

        for (int j = 0; j < rows; j++)
        	if (!occupiedRows.contains(j)) {
                int index = addNewCell(column, j);
                addedIndexes.add(index);
                addedChildren.add(getChild(index));
        	}

        // fire the change
        int[] indices = ArrayUtils.toIntArray(addedIndexes);
        ICell[] elements = new ICell[addedChildren.size()];
        doc.fireChildrenAdded(this, indices, addedChildren.toArray(elements), new ChildrenAddedUndoRecord(this, indices, elements) {
			@Override
            public void undo() {
				// Undo moves cells back by one column before the base record removes the added
				// cells; redo shifts again before they are reinserted.
				shiftCellsAfterColumnRemoval(new ArrayList<Integer>(), new ArrayList<C>(), column);
                super.undo();
            }
            @Override
            public void redo() {
            	shiftCellsAfterColumnInsertion(column);
                super.redo();
            }
        });
        doc.fireContentChanged(this);
	}

	public void splitRow(C cell) {
		//TODO: implement
	}

    /**
     * Deletes the row in which the given cell starts, even if the cell spans further rows.
     */
    public void deleteRow(C currentCell) {
    	deleteRow(currentCell.getUpperLeftCorner().getY());
    }


    public void checkConsistency() {
    	checkConsistency(false);
    }

	/**
	 * represent structure of the table
	 */
	public String printStructure()
	{
		// Each grid unit is drawn 3 characters wide and 2 high, and a cell fills only span*size-1
		// characters, leaving a one-character gap between neighbours; a point drawn twice becomes
		// '+', showing overlap. Example: a cell at (1,0) fills x 4..5 at y 1.
		TextGraphics g = new TextGraphics();
        final int XSIZE = 3;
        final int YSIZE = 2;
        if (getChildCount() == 0)
            return "";

        int c = getCols();
        int r = getRows();
        for (C cell : children)
        {
        	for (int j = 0; j < (cell.getRowSpan() * YSIZE - 1); j++)
        		for (int i = 0; i < (cell.getColSpan() * XSIZE - 1); i++)
	            {
	            	IntPoint p = new IntPoint(1 + cell.getUpperLeftCorner().getX() * XSIZE + i, 1 + cell.getUpperLeftCorner().getY() * YSIZE + j);
	            	g.draw(p, (g.get(p) != null) ? '+' : '#');
	            }
        }
        
        // The top and bottom borders follow the table width, and the side borders below follow its
        // height.
        for (int i = 0; i < (c * XSIZE - 1); i++)
        {
        	g.draw(i + 1, 0, '-');
        	g.draw(i + 1, r * YSIZE, '-');
        }
        
        for (int i = 0; i < (r * YSIZE - 1); i++)
        {
        	g.draw(0, i + 1, '|');
        	g.draw(c * XSIZE, i + 1, '|');
        }
        
        return g.toString();
	}
	
	public void checkConsistency(boolean force) {
        try {
        	// The cache is flushed so that the checks run against positions rebuilt from the
        	// children, not stale entries.
        	flushPositionCache();
			int c = getCols();
			int r = getRows();

			HashSet<Integer> occCols = new HashSet<Integer>();
			HashSet<Integer> occRows = new HashSet<Integer>();
			
			HashSet<IntPoint> points = new HashSet<IntPoint>();
	        for (C cell : children)
	        {
	        	// getRow returns the row of the first cell starting in that row, so every cell
	        	// starting in one row must share that style parent.
	        	if (cell.getStyleParent() != getRow(cell.getUpperLeftCorner().getY()))
	        		throw new IllegalStateException("bad row binding for cell " + cell + "!");
	        	
	            occCols.add(cell.getUpperLeftCorner().getX());
	            occRows.add(cell.getUpperLeftCorner().getY());
	
	            for (int j = 0; j < cell.getRowSpan(); j++)
	            	for (int i = 0; i < cell.getColSpan(); i++)
		            {
		            	IntPoint p = new IntPoint(cell.getUpperLeftCorner().getX() + i, cell.getUpperLeftCorner().getY() + j);
		            	if (p.getX() < 0 || p.getX() >= c)
		            		throw new IllegalStateException("cell exceeds table boundary!");
		            	if (p.getY() < 0 || p.getY() >= r)
		            		throw new IllegalStateException("cell exceeds table boundary!");
		            	if (points.contains(p))
		            		throw new IllegalStateException("cells do overlap!");
		            	
		            	points.add(p);
		            }
	        }
	        
        	// Rows and columns without a starting cell are only reported on standard error; lack
        	// of coverage and overlap are the hard failures.
        	for (int j = 0; j < r; j++)
        		if (!occRows.contains(j))
	        		System.err.println("no cell starts in row #" + j + "!");

        	for (int i = 0; i < c; i++)
        		if (!occCols.contains(i))
	        		System.err.println("no cell starts in column #" + i + "!");
        	
        	for (int j = 0; j < r; j++)
        		for (int i = 0; i < c; i++)
        			if (!points.contains(new IntPoint(i, j)))
                		throw new IllegalStateException("table is not covered!");

        } catch (IllegalStateException e) {
        	// On failure the drawn grid and the child list are printed before the exception is
        	// rethrown.
        	System.out.println(printStructure());
        	System.out.println("[" + StringUtils.join(children, "] [") + "]");
        	throw e;
        }
	}

	@Override
	public void addRow() {
		// Appends one cell per column in row getRows(); the first addCell finds no row element and
		// creates one, and its cache entry lets getRow find that row for the remaining cells.
		final Document doc = getDocument();
		final int cols = getCols();
		final int currentRow = getRows();
        final ArrayList<Integer> addedIndexes = new ArrayList<Integer>();
        final ArrayList<ICell> addedChildren = new ArrayList<ICell>();
        
        for (int j = 0; j < cols; j++)
        {
            int index = addNewCell(j, currentRow);
            addedIndexes.add(index);
            addedChildren.add(getChild(index));
        }
        
        // fire the change
        int[] indices = ArrayUtils.toIntArray(addedIndexes);
        ICell[] elements = new ICell[addedChildren.size()];
        doc.fireChildrenAdded(this, indices, addedChildren.toArray(elements), new ChildrenAddedUndoRecord(this, indices, elements) {
			@Override
            public void undo() {
                super.undo();
            }
            @Override
            public void redo() {
                super.redo();
            }
        });
        doc.fireContentChanged(this);		
	}

	@Override
	public void insertRow(int rowIndex)
	{
	    insertRow(rowIndex, null);
	}

	/**
	 * With a null cells array new empty cells are created; otherwise the given cells are used in
	 * order. For an empty table the width is taken from cells.length, so cells must then be given.
	 */
	public void insertRow(final int rowIndex, C[] cells)
	{
        final Document doc = getDocument();
        int cols = getCols();
		int c = 0;
        if (cols == 0)
        	cols = cells.length;
        final ArrayList<Integer> addedIndexes = new ArrayList<Integer>();
        final ArrayList<ICell> addedChildren = new ArrayList<ICell>();

		// Columns covered by cells straddling the new row are returned and skipped, because those
		// cells grow down into it.
		HashSet<Integer> occupiedColumns = shiftCellsAfterRowInsertion(rowIndex);

		for (int i = 0; i < cols; i++)
        	if (!occupiedColumns.contains(i)) {
                int index = (cells == null) ? addNewCell(i, rowIndex) : addCell(i,  rowIndex, cells[c++]);
                addedIndexes.add(index);
                C cell = getChild(index);
                addedChildren.add(cell);
                // Skips the extra columns a placed cell spans; e.g. a colSpan 2 cell at i=0 makes
                // the next slot i=2.
                i += cell.getColSpan() - 1;
                //TODO: update column as well
        	}

        // fire the change
        int[] indices = ArrayUtils.toIntArray(addedIndexes);
        // The elements array is typed by the table's cell type, which the undo record and the
        // event both receive.
        C[] elements = (C[]) addedChildren.toArray(new ICell[addedChildren.size()]);
        doc.fireChildrenAdded(this, indices, addedChildren.toArray(elements), new ChildrenAddedUndoRecord(this, indices, elements) {
			@Override
            public void undo() {
        		// Undo moves the cells below back up by one row before the base record removes the
        		// added cells; redo shifts them again first.
        		shiftCellsAfterRowRemoval(new ArrayList<Integer>(), new ArrayList<C>(), rowIndex);
                super.undo();
            }
            @Override
            public void redo() {
            	shiftCellsAfterRowInsertion(rowIndex);
                super.redo();
            }
        });
        doc.fireContentChanged(this);
	}


	/**
	 * No stretch data is given, so this is a plain insertion.
	 */
	private HashSet<Integer> shiftCellsAfterColumnInsertion(int currentColumn) {
        return shiftCellsAfterColumnsInsertion(new IntRange(currentColumn, currentColumn + 1), null);
	}


	/**
	 * Cells ending before range.from are untouched, except that one ending exactly there regains
	 * the width in slot 2y. Cells starting at or after range.from move right by the width, minus
	 * slot 2y+1 for one starting exactly at range.from, which grows by that amount. Cells
	 * straddling range.from are widened by the width and their rows returned. Example: reversing
	 * the removal of [1,3) with both slots 1, a cell [0,1) becomes [0,2), and a cell at x=1 moves
	 * to x=2 with span 2.
	 */
	private HashSet<Integer> shiftCellsAfterColumnsInsertion(IntRange columnRange, int[] stretchInfo) {
		HashSet<Integer> occupiedRows = new HashSet<Integer>();
        for (C cell : children)
        {
        	IntRange cellColRange = cell.getColumnRange();
            if (!cellColRange.contains(columnRange.getFrom()) && cellColRange.getFrom() < columnRange.getFrom())
            {
            	if (cellColRange.getTo() == columnRange.getFrom() && stretchInfo != null)
	            {
	            	int stretch = stretchInfo[2 * cell.getUpperLeftCorner().getY()];
	            	if (stretch != 0)
	            	{
	            		cell.setColSpan(cell.getColSpan() + stretch);
	            	}
	            }
            	continue;
            }

            if (cellColRange.getFrom() >= columnRange.getFrom()) {
            	int stretch = stretchInfo != null && cellColRange.getFrom() == columnRange.getFrom() ? stretchInfo[2 * cell.getUpperLeftCorner().getY() + 1]  : 0;
                cell.setUpperLeftCorner(cell.getUpperLeftCorner().plus(columnRange.getWidth() - stretch, 0));
                if (stretch != 0)
                	cell.setColSpan(cell.getColSpan() + stretch);
            } else {
                cell.setColSpan(cell.getColSpan() + columnRange.getWidth());

            	for (int i = cell.getRowRange().getFrom(); i < cell.getRowRange().getTo(); i++)
                    occupiedRows.add(i);
            }
        }

        flushPositionCache();
        return occupiedRows;
	}



	/**
	 * Single-row insertion without a removal context.
	 */
	private HashSet<Integer> shiftCellsAfterRowInsertion(int rowIndex) {
		return shiftCellsAfterRowsInsertion(new IntRange(rowIndex, rowIndex + 1), null);
	}

	/**
	 * Row counterpart of shiftCellsAfterColumnsInsertion, with stretch slots taken from the
	 * context by the cell's start column.
	 */
	private HashSet<Integer> shiftCellsAfterRowsInsertion(IntRange rowRange, RemovalContext<C> context) {
       HashSet<Integer> occupiedColumns = new HashSet<Integer>();
       for (C cell : children)
       {
           IntRange cellRowRange = cell.getRowRange();
           if (!cellRowRange.contains(rowRange.getFrom()) && cellRowRange.getFrom() < rowRange.getFrom())
           {
               if (cellRowRange.getTo() == rowRange.getFrom() && context != null)
               {
                   int stretch = context.stretchInfo[2 * cell.getUpperLeftCorner().getX()];
                   if (stretch != 0)
                       cell.setRowSpan(cell.getRowSpan() + stretch);
               }
           }
           else
               if (cellRowRange.getFrom() >= rowRange.getFrom())
               {
                   int stretch = context != null && cellRowRange.getFrom() == rowRange.getFrom() ? context.stretchInfo[2 * cell.getUpperLeftCorner().getX() + 1]  : 0;
                   cell.setUpperLeftCorner(cell.getUpperLeftCorner().plus(0, rowRange.getWidth() - stretch));
                   if (stretch != 0)
                       cell.setRowSpan(cell.getRowSpan() + stretch);
               }
               else
               {
                   cell.setRowSpan(cell.getRowSpan() + rowRange.getWidth());
   
                   for (int i = cell.getColumnRange().getFrom(); i < cell.getColumnRange().getTo(); i++)
                       occupiedColumns.add(i);
               }

           // Any cell rebound during row removal gets its original row element back, whichever
           // branch above it took.
           IStyleElement p = context != null ? context.styleParents.get(cell) : null;
           if (p != null)
               cell.setStyleParent(p, false);
       }

       flushPositionCache();
       return occupiedColumns;
    }




	/**
	 * Returns the child index where the new cell was inserted, which callers use to fetch the cell
	 * again for events.
	 */
	public int addNewCell(int column, int row)
	{
		C newCell = createEmptyCell();
		return addCell(column, row, newCell);
	}

	/**
	 * Subclasses supply a blank cell of their concrete type.
	 */
	protected abstract C createEmptyCell();

	public int addCell(int column, int row, C newCell) {
		return addCell(new IntPoint(column, row), newCell);
    }

    /**
     * Places the cell without shifting others, so the target points must be free; it joins the row
     * element of a cell already starting in that row, or a new TableRow, is inserted in row-major
     * child order, and is recorded in the cache and counts in place.
     */
    public int addCell(final IntPoint topLeft, C newCell) {
    	newCell.setUpperLeftCorner(topLeft);
    	
    	TableRow<C> row = getRow(topLeft.getY());
    	if (row == null)
    		row = new TableRow<C>(null, this);
    	newCell.setStyleParent(row, false);

    	int insertAt = findCellIndex(topLeft);
        addChild(insertAt, newCell, false);

        // The first column range, in map order, that contains the start column assigns the cell
        // its column definition.
        for (IntRange range : columns.keySet())
            if (range.contains(newCell.getUpperLeftCorner().getX()))
            {
            	newCell.setColumn(columns.get(range));
                break;
            }

        // make sure the position cache exists before registering the new cell in it
        getCellAt(0, 0);
        IntRange rr = newCell.getRowRange();
        IntRange cr = newCell.getColumnRange();

    	for (int j = rr.getFrom(); j < rr.getTo(); j++)
    		for (int i = cr.getFrom(); i < cr.getTo(); i++)
    			cellPositionCache.put(new IntPoint(i, j), newCell);

    	// The counts only grow here, matching the cache just updated instead of flushing it.
    	cols = Math.max(cols, cr.getTo());
    	rows = Math.max(rows, rr.getTo());

        return insertAt;
	}

	/**
	 * Returns the index of the first child starting later in the same row or starting in the next
	 * row, else the end. Example: children at (0,0), (1,0), (0,1) and a new cell at (2,0) give
	 * index 2.
	 */
	private int findCellIndex(final IntPoint topLeft) {
		if (children.isEmpty())
			return 0;

		for (int i = 0; i < children.size(); i++)
		{
			IntPoint cp = children.get(i).getUpperLeftCorner();
			if (cp.getY() == topLeft.getY() && cp.getX() > topLeft.getX())
				return i;
			else if (cp.getY() == topLeft.getY() + 1)
				return i;
		}
		return children.size();
	}



	/**
	 * Column definitions keyed by the column range they apply to, looked up by addCell.
	 */
	protected TreeMap<IntRange, TableColumn> columns = new TreeMap<IntRange, TableColumn>();
	/**
	 * Maps every grid point covered by a cell to that cell; null means it must be rebuilt.
	 */
	private Hashtable<IntPoint, C> cellPositionCache;

	/**
	 * First fills every uncovered point with a new cell, then keeps deleting the first column in
	 * which no cell starts until there is none.
	 */
	public void updateConsistency()
	{
		addMissingCells();

		while (updateColumnSpans())
			;
	}

	/**
	 * Stops after one deletion and returns true, because the deletion shifts column indices and
	 * the scan must start over.
	 */
	private boolean updateColumnSpans() {
		int c = getCols();
		HashSet<Integer> occCols = new HashSet<Integer>();
        for (C cell : children)
            occCols.add(cell.getUpperLeftCorner().getX());

        for (int i = 0; i < c; i++)
        	if (!occCols.contains(i))
            {
        		deleteColumn(i);
        		return true;
            }
        return false;
	}

	@Override
	public void addMissingCells()
	{
		// Extent and coverage are computed from the children directly, so a stale cache does not
		// matter here.
		int rows = 0;
		int cols = 0;

		HashSet<IntPoint> occupied = new HashSet<IntPoint>();
		for (C cell : children)
		{
        	IntRange rr = cell.getRowRange();
        	rows = Math.max(rows, rr.getTo());
			
            IntRange cr = cell.getColumnRange();
            cols = Math.max(cols, cr.getTo());

        	for (int j = rr.getFrom(); j < rr.getTo(); j++)
        		for (int i = cr.getFrom(); i < cr.getTo(); i++)
        			occupied.add(new IntPoint(i, j));
		}

    	// Each uncovered point gets its own single cell; e.g. a cell spanning (0,0) and (1,0) plus
    	// one at (0,1) leaves (1,1) to be filled.
    	for (int j = 0; j < rows; j++)
    		for (int i = 0; i < cols; i++)
    			if (!occupied.contains(new IntPoint(i, j)))
    				addNewCell(i, j);
	}

	@Override
	public TableBase<C> clone(CloneContext context) {
        TableBase<C> clone = (TableBase<C>) super.clone(context);
        // The cache is flushed so the clone rebuilds positions and counts from its own children.
        clone.flushPositionCache();
        return clone;
	}

	/**
	 * -1 means unknown; buildPositionCache sets these, addCell only raises them and
	 * flushPositionCache resets them.
	 */
	private int cols = -1;
	private int rows = -1;
    @Override public C getCellAt(int x, int y) { return getCellAt(new IntPoint(x, y)); }
    /**
     * Returns null for points that no cell covers, including points outside the table.
     */
    @Override public C getCellAt(IntPoint point) {
    	if (cellPositionCache == null)
    		buildPositionCache();
    	return cellPositionCache.get(point);
    }

	/**
	 * The counts are the greatest span ends over all cells, so an empty table has 0 rows and 0
	 * columns; where cells overlap, the later child wins the point.
	 */
	private void buildPositionCache() {
		cellPositionCache = new Hashtable<IntPoint, C>();
        cols = 0;
        rows = 0;
        for (C cell : children)
        {
            IntRange cr = cell.getColumnRange();
            IntRange rr = cell.getRowRange();
        	cols = Math.max(cols, cr.getTo());
        	rows = Math.max(rows, rr.getTo());
	        for (int j = rr.getFrom(); j < rr.getTo(); j++)
	        	for (int i = cr.getFrom(); i < cr.getTo(); i++)
	        		cellPositionCache.put(new IntPoint(i, j), cell);
        }
	}

	/**
	 * Every change to cell positions or spans must be followed by this, or getCellAt, getRows and
	 * getCols would report the old layout.
	 */
	private void flushPositionCache() {
		cellPositionCache = null;
		cols = -1;
		rows = -1;
	}
}
