/*
 * Contract for a table's view: it exposes its table model, styles and arrays of widths and
 * heights, finds cells by row or column, repaints, and computes table selection between two word
 * views.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.ITable;
import org.jallerex.richDoc.style.IStyles;

public interface ITableView<C extends ICellView> extends ICompoundViewElement<C>
{
    IStyles getStyles();

    double[] getWidths();

    double[] getHeights();

    boolean shouldPaintInvisibleBorders(DrawContext context);

    ITable getModel();

    ICellView<?> getCellInRow(int row);

    ICellView<?> getCellInColumn(int column);

    void repaint(IMeasureContext context);

    void calculateTableSelection(WordViewBase startElem, WordViewBase endElem);

}
