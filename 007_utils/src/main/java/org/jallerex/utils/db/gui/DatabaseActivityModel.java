/*
 * Exposes the database manager's statistics and the JVM's memory figures as a read-only,
 * three-column Swing table model. Column 0 holds a row title, column 1 the current value and
 * column 2 a FixedLengthLongQueue history for HistoryRenderer. Every cell is computed fresh from
 * mgr.getStat() or Runtime on each getValueAt call. Listeners are never stored or notified, so a
 * view has to repaint itself to see new values. Rows are matched to titles by index, so the titles
 * array and the index constants must stay in the same order.
 */
package org.jallerex.utils.db.gui;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.lang.FixedLengthLongQueue;
import org.jallerex.utils.text.Format;

class DatabaseActivityModel implements TableModel {
	// order matters
	private static String[] titles = new String[]{
		"Used Memory",
		"Total Memory",
		"Free Memory",
		"Max Memory",
		"Cached Objects",
		"Cache Accesses",
		"Cache Misses",
		"Cache Writes",
		"Cache Hit Ratio",
		"Dirty Pool Size",
		"Write Operations",
		"Bytes Written",
		"Average Write Operation Size",
		"Read Operations",
		"Bytes Read",
		"Hash Accesses",
		"Hash Iterations",
		"Average Hash Iterations per Access",
		"Database Object Instances",
	};
	
	// order matters
	private static final int USED_MEMORY = 0;
	/**
	 * Each index is the previous one plus one, so adding a row means inserting a constant here and
	 * a title at the same position, plus cases in getValue and getHistory.
	 */
	private static final int TOTAL_MEMORY = USED_MEMORY + 1;
	private static final int FREE_MEMORY = TOTAL_MEMORY + 1;
	private static final int MAX_MEMORY = FREE_MEMORY + 1;
	private static final int CACHED_OBJECTS = MAX_MEMORY + 1;
	private static final int CACHE_ACCESSES_PER_SECOND = CACHED_OBJECTS + 1;
	private static final int CACHE_MISSES_PER_SECOND = CACHE_ACCESSES_PER_SECOND + 1;
	private static final int CACHE_WRITES_PER_SECOND = CACHE_MISSES_PER_SECOND + 1;
	private static final int CACHE_HIT_RATIO = CACHE_WRITES_PER_SECOND + 1;
	private static final int DIRTY_POOL_SIZE = CACHE_HIT_RATIO + 1;
	private static final int WRITE_OPERATIONS_PER_SECOND = DIRTY_POOL_SIZE + 1;
	private static final int BYTES_WRITTEN_PER_SECOND = WRITE_OPERATIONS_PER_SECOND + 1;
	private static final int AVERAGE_WRITE_OPERATION_SIZE = BYTES_WRITTEN_PER_SECOND + 1;
	private static final int READ_OPERATIONS_PER_SECOND = AVERAGE_WRITE_OPERATION_SIZE + 1;
	private static final int BYTES_READ_PER_SECOND = READ_OPERATIONS_PER_SECOND + 1;
	private static final int HASH_ACCESSES = BYTES_READ_PER_SECOND + 1;
	private static final int HASH_ITERATIONS = HASH_ACCESSES + 1;
	private static final int AVERAGE_HASH_ITERATIONS_PER_ACCESS = HASH_ITERATIONS + 1;

	private DbMgr mgr;
	public DatabaseActivityModel(DbMgr mgr) {
		this.mgr = mgr;
	}
	
	/**
	 * Produces the column 1 text for a row. Memory rows format Runtime byte counts, counter rows
	 * use each counter's toString, and ratio or average rows return what the statistics object
	 * computes. Any row index without a case falls through to null.
	 */
	private Object getValue(int rowIndex) {
		switch(rowIndex) {
		case USED_MEMORY:
			// Used memory is derived as total minus free; for example, 256 MB total and 100 MB
			// free shows 156 MB.
			return "" + Format.formatBytes(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		case TOTAL_MEMORY:
			return "" + Format.formatBytes(Runtime.getRuntime().totalMemory());
		case FREE_MEMORY:
			return "" + Format.formatBytes(Runtime.getRuntime().freeMemory());
		case MAX_MEMORY:
			return "" + Format.formatBytes(Runtime.getRuntime().maxMemory());
		case CACHED_OBJECTS:
			return "" + mgr.getStat().getCacheSize();
		case CACHE_ACCESSES_PER_SECOND:
			return mgr.getStat().cacheAccesses.toString();
		case CACHE_MISSES_PER_SECOND:
			return mgr.getStat().cacheMisses.toString();
		case CACHE_WRITES_PER_SECOND:
			return mgr.getStat().cacheWrites.toString();
		case CACHE_HIT_RATIO:
			return mgr.getStat().cacheHitRatio();
		case DIRTY_POOL_SIZE:
			return "" + mgr.getStat().getDirtyPoolSize();
		case WRITE_OPERATIONS_PER_SECOND:
			return mgr.getStat().fileWriteOperations.toString();
		case BYTES_WRITTEN_PER_SECOND:
			return mgr.getStat().fileBytesWritten.toString();
		case AVERAGE_WRITE_OPERATION_SIZE:
			return mgr.getStat().getAverageWriteOperationSize();
		case READ_OPERATIONS_PER_SECOND:
			return mgr.getStat().fileReadOperations.toString();
		case BYTES_READ_PER_SECOND:
			return mgr.getStat().fileBytesRead.toString();
		case HASH_ACCESSES:
			return mgr.getStat().hashAccesses.toString();
		case HASH_ITERATIONS:
			return mgr.getStat().hashIterations.toString();
		case AVERAGE_HASH_ITERATIONS_PER_ACCESS:
			return mgr.getStat().getAverageHashIterationsPerAccess();
		}
		return null;
	}

	/**
	 * Supplies the series drawn in column 2. Counter rows take it from the counter object itself,
	 * and the other rows take it from dedicated history getters on the statistics object.
	 */
	private FixedLengthLongQueue getHistory(int rowIndex) {
		switch(rowIndex) {
		case USED_MEMORY:
			return mgr.getStat().getUsedMemoryHistory();
		case TOTAL_MEMORY:
			return mgr.getStat().getTotalMemoryHistory();
		case FREE_MEMORY:
			return mgr.getStat().getFreeMemoryHistory();
		case MAX_MEMORY:
			return mgr.getStat().getMaxMemoryHistory();
		case CACHED_OBJECTS:
			return mgr.getStat().getCachedObjectsHistory();
		case CACHE_ACCESSES_PER_SECOND:
			return mgr.getStat().cacheAccesses.getHistory();
		case CACHE_MISSES_PER_SECOND:
			return mgr.getStat().cacheMisses.getHistory();
		case CACHE_WRITES_PER_SECOND:
			return mgr.getStat().cacheWrites.getHistory();
		case CACHE_HIT_RATIO:
			return mgr.getStat().getCacheHitRatioHistory();
		case DIRTY_POOL_SIZE:
			return mgr.getStat().getDirtyPoolSizeHistory();
		case WRITE_OPERATIONS_PER_SECOND:
			return mgr.getStat().fileWriteOperations.getHistory();
		case BYTES_WRITTEN_PER_SECOND:
			return mgr.getStat().fileBytesWritten.getHistory();
		case AVERAGE_WRITE_OPERATION_SIZE:
			return mgr.getStat().getAverageWriteOperationSizeHistory();
		case READ_OPERATIONS_PER_SECOND:
			return mgr.getStat().fileReadOperations.getHistory();
		case BYTES_READ_PER_SECOND:
			return mgr.getStat().fileBytesRead.getHistory();
		case HASH_ACCESSES:
			return mgr.getStat().hashAccesses.getHistory();
		case HASH_ITERATIONS:
			return mgr.getStat().hashIterations.getHistory();
		// Falls through to the null return, so this row's history cell paints nothing because the
		// renderer skips anything that is not a queue.
		case AVERAGE_HASH_ITERATIONS_PER_ACCESS: 
			// no history kept
		}
		return null;
	}

	public int getColumnCount() {
		return 3;
	}

	/**
	 * The row count comes from the titles array, not from the index constants.
	 */
	public int getRowCount() {
		return titles.length;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public Class<?> getColumnClass(int columnIndex) {
		return Object.class;
	}

	/**
	 * Any column index other than 0 or 1 is treated as the history column.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch(columnIndex) {
		case 0:
			return titles[rowIndex];
		case 1:
			return getValue(rowIndex);
		default:
			return getHistory(rowIndex);
		}
	}

	/**
	 * Edits are ignored, in line with isCellEditable always returning false.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		
	}

	@Override
	public String getColumnName(int columnIndex) {
		// No header names are supplied.
		return null;
	}

	/**
	 * Listeners are discarded, so the table never gets change events; DatabaseActivityPanel
	 * repaints on a timer instead.
	 */
	@Override
	public void addTableModelListener(TableModelListener l) {
		
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		
	}

}
