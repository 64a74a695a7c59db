package org.jallerex.richDoc.model;

import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.lang.IntRange;

/**
 * A table of cells of type C laid out on a grid of rows and columns.
 */
public interface ITable<C extends ICell> extends ICompoundContentElement<C> {
	int getCols();

	int getRows();

	C getCellAt(int x, int y);

	C getCellAt(IntPoint point);

	void addRow();

	void insertRow(int rowIndex);

	void deleteRow(int rowIndex);

	void deleteRows(IntRange rowRange, boolean notifyTableChange);

	void addColumn();

	void insertColumn(int column);

	void deleteColumn(int column);

	void deleteColumns(IntRange columnRange, boolean notifyTableChange);

	void addMissingCells();

	ITable<C> setCustomStyleValue(StyleValue value);
}
