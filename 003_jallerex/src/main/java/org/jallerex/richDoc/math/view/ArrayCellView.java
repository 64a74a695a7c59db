/*
 * Lays out one array cell as a row of math box views and narrows its model to ArrayCell. The cast
 * in getModel fails if the view was built for a different element type.
 */
package org.jallerex.richDoc.math.view;

import org.jallerex.richDoc.math.model.ArrayCell;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICellView;
import org.jallerex.richDoc.view.ICompoundViewElement;

public class ArrayCellView 
	extends RowViewBase<IMathBoxView>
	implements ICellView<IMathBoxView>, IMathBoxView {

	public ArrayCellView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}
	
	@Override
	public ArrayCell getModel() {
		return (ArrayCell) super.getModel();
	}
}
