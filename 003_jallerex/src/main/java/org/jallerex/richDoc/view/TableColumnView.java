/*
 * Gives a table column model a view-side style element, linked to a style parent, and narrows
 * getModel to TableColumn.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.TableColumn;
import org.jallerex.richDoc.style.IStyles;

public class TableColumnView extends ViewStyleElement
{
	public TableColumnView(IStyleElement modelElement, IViewStyleElement styleParent, IStyles styles)
	{
		super(modelElement, styleParent, styles);
	}

	@Override
	public TableColumn getModel()
	{
		return (TableColumn)super.getModel();
	}
}
