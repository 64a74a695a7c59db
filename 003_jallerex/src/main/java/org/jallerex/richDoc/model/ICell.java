package org.jallerex.richDoc.model;

import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.lang.IntRange;

/**
 * A cell of an {@link ITable}: it holds children of type C and covers a rectangle of the grid.
 */
public interface ICell<C extends IContentElement> extends ICompoundContentElement<C> {
	int getColSpan();

	int getRowSpan();

	ICell<C> setColSpan(int colSpan);

	ICell<C> setRowSpan(int rowSpan);

	IntPoint getUpperLeftCorner();

	void setUpperLeftCorner(IntPoint corner);

	IntRange getColumnRange();

	IntRange getRowRange();

	void setColumn(TableColumn column);

	ICell<C> setHorizontalAlignment(HorizontalAlignment alignment);

	boolean isEmpty();
}
