/*
 * A view element for a table row that takes its style parent and styles from the base class and
 * narrows getModel to TableRow.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.TableRow;
import org.jallerex.richDoc.style.IStyles;

public class TableRowView extends ViewStyleElement {

	public TableRowView(IStyleElement modelElement, IViewStyleElement styleParent, IStyles styles) {
		super(modelElement, styleParent, styles);
	}

	@Override
	public TableRow<?> getModel() {
		return (TableRow<?>) super.getModel();
	}
}
