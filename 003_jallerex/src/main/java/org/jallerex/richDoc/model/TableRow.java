/*
 * A table row element tagged "tr" that creates a TableRowView for display; clone only narrows the
 * superclass copy to the row's cell type.
 */
package org.jallerex.richDoc.model;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.TableRowView;

public class TableRow <C extends ICell> extends StyleElement {
	public TableRow(String iclazz, IStyleElement styleParent) {
		super("tr", iclazz, styleParent);
	}
	@Override
	public IViewStyleElement createView(IViewStyleElement parent, IStyles styles) {
		return new TableRowView(this, parent, styles);
	}

	/**
	 * The cast cannot be checked because the cell type parameter is erased at runtime.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public TableRow<C> clone(CloneContext context) {
		TableRow<C> clone = (TableRow<C>) super.clone(context);
		return clone;
	}
}
