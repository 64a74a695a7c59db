package org.jallerex.richDoc.model;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jallerex.richDoc.model.TableBorder.Orientation;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.NotImplementedException;

/**
 * Structure to collect cell borders.
 */
public class TableBorders {

	/**
	 * Source of truth for all borders. The two index maps below are caches built from this list,
	 * and every change to it must be followed by invalidateIndex().
	 */
	private ArrayList<TableBorder> borders = new ArrayList<TableBorder>();

	private TreeMap<Integer, ArrayList<TableBorder>> horizontalBorders;

	private TreeMap<Integer, ArrayList<TableBorder>> verticalBorders;

	private Dimension size;

	public TableBorders(Dimension size) {
		this.size = size;
	}

	/**
	 * Builds both maps together, so testing one for null is enough. Each map is keyed by line
	 * index, and a line can hold several borders with different ranges.
	 */
	private void maybeBuildIndex() {
		if (verticalBorders != null) return;

		horizontalBorders = new TreeMap<Integer, ArrayList<TableBorder>>();
		verticalBorders = new TreeMap<Integer, ArrayList<TableBorder>>();

		for (TableBorder b: borders) {
			if (b.getOrientation() == TableBorder.Orientation.horizontal) {
				CollectionUtils.addToArrayListMap(horizontalBorders, b.getIndex(), b);
			} else {
				CollectionUtils.addToArrayListMap(verticalBorders, b.getIndex(), b);
			}
		}
	}

	public int[] getHorizontalBorderIndices() {
		maybeBuildIndex();
		return ArrayUtils.toIntArray(horizontalBorders.keySet());
	}

	public int[] getVerticalBorderIndices() {
		maybeBuildIndex();
		return ArrayUtils.toIntArray(verticalBorders.keySet());
	}

	
	/**
	 * Any orientation other than horizontal is treated as vertical.
	 */
	public int[] getBorderIndices(Orientation orientation) {
		return orientation == Orientation.horizontal ?
				getHorizontalBorderIndices() :
				getVerticalBorderIndices();
	}
	
	public TableBorder[] getHorizontalBorders(int index) {
		maybeBuildIndex();

		ArrayList<TableBorder> list = horizontalBorders.get(index);
		// An unused line index gives an empty array, never null. The array is a copy, so callers
		// may change the border list while looping over it.
		return list != null ?
			list.toArray(new TableBorder[list.size()]) :
			new TableBorder[0];
	}

	public TableBorder[] getVerticalBorders(int index) {
		maybeBuildIndex();

		ArrayList<TableBorder> list = verticalBorders.get(index);
		return list != null ?
			list.toArray(new TableBorder[list.size()]) :
			new TableBorder[0];
	}

	public TableBorder[] getBorders(Orientation orientation, int index) {
		return orientation == Orientation.horizontal ?
				getHorizontalBorders(index) :
				getVerticalBorders(index);
	}

	private static final Pattern SPLIT = Pattern.compile(",");

	/**
	 * Generate borders from a list of strings separated by comma.
	 * 
	 * @param spec
	 *            a list of strings separated by comma. See {@link TableBorder}
	 *            for a format of each string.
	 * @param styles
	 *            for retrieving styles for borders
	 * @param size
	 *            size of the table
	 * @return recovered borders
	 */
	public static TableBorders fromString(String spec, IStyles styles, Dimension size) {
		TableBorders borders = new TableBorders(size);

		if ("all".equals(spec)) {
			// Line indices run inclusive up to the size, so a width of 3 yields 4 vertical lines
			// (0 to 3).
			for (int i = 0; i <= size.width; ++i) {
				borders.borders.add(new TableBorder(Orientation.vertical, i));
			}
			for (int i = 0; i <= size.height; ++i) {
				borders.borders.add(new TableBorder(Orientation.horizontal, i));
			}
			
		} else if (!(spec == null || spec.length() == 0 || spec.equals("none"))) {
			// Pattern.split drops trailing empty tokens but keeps empty tokens in the middle, and
			// these still reach the TableBorder parser.
			String tokens[] = SPLIT.split(spec);
			for (String token: tokens) {
				borders.borders.add(new TableBorder(token, styles));
			}
		} 
		return borders;
	}

	/**
	 * Add a border to the structure.
	 * @param border border to add
	 */
	public void addBorder(TableBorder border) {
		borders.add(border);
		invalidateIndex();
	}

	private void invalidateIndex() {
	    horizontalBorders = null;
	    verticalBorders = null;
	}

	@Override
	public String toString() {
		// Joins with the same separator that fromString splits on.
		StringBuilder b = new StringBuilder();

		boolean first = true;
		for (TableBorder tb: borders) {
			if (first) {
				first = false;
			} else {
				b.append(',');
			}
			b.append(tb);
		}
		return b.toString();
	}

	/**
	 * @return true if there is any border so far
	 */
	public boolean isEmpty() {
		return borders.isEmpty();
	}

	/**
	 * Resolve possible conflicts and duplications around the given border and
	 * then add it.
	 * 
	 * @param border
	 *            border to combine
	 */
	public void combineBorder(TableBorder border) {
		// Siblings is a copied array, so removing from or adding to borders inside the loop does
		// not disturb the iteration.
		TableBorder[] siblings = getBorders(border.getOrientation(),
				border.getIndex());

		for (TableBorder sibling : siblings) {
			if (sibling.getRange().overlaps(border.getRange())) {
				if (sibling.isCompatible(border)) {
					// A compatible overlapping sibling is dropped, and its range is folded into
					// the incoming border.
					border.setRange(border.getRange().adjust(sibling.getRange()));
					borders.remove(sibling);
				} else {
					// An incompatible sibling keeps only the parts that border does not cover. No
					// part means it is removed, one part means it is shrunk, and two parts mean it
					// is split into two borders.
					IntRange diff[] = sibling.getRange().substract(border.getRange());
					if (diff.length == 0) {
						borders.remove(sibling);
					} else if (diff.length == 1) {
						sibling.setRange(diff[0]);						
					} else {
						sibling.setRange(diff[0]);
						borders.add(new TableBorder(sibling, diff[1]));					}
				}
			}
		}
		// A border styled "empty" only erases what it overlaps and is not stored itself.
		if (!"empty".equals(border.getStyleName())) {
			borders.add(border);
		}
		invalidateIndex();
    }

	/**
	 * Set a new size for the table and adjust border range.
	 * 
	 * @param size
	 *            a new size of the table
	 */
	public void setSize(Dimension size) {
		this.size = size;
		trimBorders();
	}

	/**
	 * Remove borders that lie outside of the table.
	 */
	private void trimBorders() {
		ArrayList<TableBorder> newBorders = new ArrayList<TableBorder>(borders.size());
		for (TableBorder b: borders) {
			if (!isOutside(b)) newBorders.add(b);
		}
		borders = newBorders;
		invalidateIndex();
	}

	/**
	 * @param b
	 *            border to test
	 * @return true if the given border lie outside of the table.
	 */
    private boolean isOutside(TableBorder b) {
    	// Horizontal ranges run along the columns, so they are tested against the width, and
    	// vertical ranges against the height. Only the range is tested, not the line index.
    	return 	b.getRange().getTo() <= 0 ||
    			b.getRange().getFrom() >= (b.getOrientation() == Orientation.horizontal ? size.width : size.height);
    }

	/**
	 * Delete a row. Merge two row borders, move vertical cell borders up and
	 * remove leftovers.
	 * 
	 * @param rowIndex
	 *            index of the row
	 */
	public void deleteRow(int rowIndex) {
		// merge
		merge(Orientation.horizontal, rowIndex);
		// Merge must run first because it reads lines rowIndex and rowIndex+1 before moveUp
		// renumbers them. Borders that merge shifts down land on rowIndex, so moveUp, which only
		// moves indices above rowIndex, does not shift them twice.
		moveUp(Orientation.horizontal, rowIndex);
		removeCell(Orientation.vertical, rowIndex + 1);
	    // merge, moveUp and removeCell change indices and ranges without rebuilding the cache.
	    invalidateIndex();
	}

	/**
	 * Merge two borders at the given index after the deletion of a
	 * corresponding cell. Simplified implementation that will work only when
	 * the borders are precise.
	 * 
	 * @param orientation
	 *            kind of the border
	 * @param index
	 *            index at which the merge should be done
	 */
	private void merge(Orientation orientation, int index) {
		TableBorder line1[] = getBorders(orientation, index);
		TableBorder line2[] = getBorders(orientation, index + 1);

		// Cases handled: no border below, which means nothing to do; only a border below, which is
		// moved up one line; or a single pair with equal range and the same style instance, where
		// the lower one is dropped. Anything else throws.
		if (line2.length == 0) {
			return;
		}

		if (line1.length == 0) {
			for (TableBorder b: line2) {
				b.setIndex(b.getIndex() - 1);
			}
			return;
		}

		if (line1.length == 1 &&
				line2.length == 1 &&
				line1[0].getRange().equals(line2[0].getRange()) &&
				line1[0].getStyle() == line2[0].getStyle()) {
			borders.remove(line2[0]);
			return;
		}

		throw new NotImplementedException();
	}

	/**
	 * Decreases all indices at the given orientation that are greater than
	 * index.
	 * 
	 * @param orientation
	 *            orientation of the borders to change
	 * @param index
	 *            index to test against
	 */
	private void moveUp(Orientation orientation, int index) {
		for (TableBorder b: borders) {
			if (b.getOrientation() == orientation && b.getIndex() > index) {
				b.setIndex(b.getIndex() - 1);
			}
		}
	}

	/**
	 * Decreases a range of the borders by 1 at the given orientation that start
	 * further from cellIndex and shrinks by 1 the range that spans across the
	 * cellIndex.
	 * 
	 * @param orientation
	 *            orientation border to change
	 * @param cellIndex
	 *            index to test against
	 */
	private void removeCell(Orientation orientation, int cellIndex) {
		ArrayList<TableBorder> newBorders = new ArrayList<TableBorder>(borders.size());
		for (TableBorder b: borders) {
			if (b.getOrientation() != orientation) {
				newBorders.add(b);
				continue;
			}

			// Ranges ending before cellIndex are kept as they are, and ranges starting at or after
			// it shift back by one.
			if (b.getRange().getTo() < cellIndex) {
				newBorders.add(b);
				continue;
			}

			if (b.getRange().getFrom() >= cellIndex) {
				b.setRange(b.getRange().offset(-1));
				newBorders.add(b);
				continue;
			}

			IntRange range = b.getRange();
			// An open-ended range whose end is Integer.MAX_VALUE is left unchanged, so it stays
			// open.
			if (range.getTo() != Integer.MAX_VALUE) {
				range = new IntRange(range.getFrom(), range.getTo() - 1);
			}
			// Ranges of zero width are dropped.
			if (range.getWidth() > 0) {
				b.setRange(range);
				newBorders.add(b);
			}
		}
		borders = newBorders;
	}

	/**
	 * A horizontal border is found on line y at position x, and a vertical border on line x at
	 * position y. Returns the first border whose range contains the position, or null.
	 */
	public TableBorder getBorder(IntPoint point, Orientation orientation) {
		TableBorder lineBorders[] = getBorders(orientation,
				orientation == Orientation.horizontal ? point.getY() : point.getX());

		int pos = orientation == Orientation.horizontal ? point.getX() : point.getY();

		for (TableBorder b: lineBorders) {
			if (b.getRange().contains(pos)) return b;
		}
		return null;
	}
}
