/*
 * Compound view for a table cell, exposing its model as a cell.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.ICell;

public interface ICellView<C extends IViewElement> extends ICompoundViewElement<C>
{
	ICell getModel();
}
