/*
 * Narrows the library view's getModel to RalvazoPlotBox, so callers get the Ralvazo model without
 * casting; the cast holds for views made by RalvazoPlotBox.createView.
 */
package net.ralvazo.jdc.port;

import org.jallerex.plot.PlotBoxView;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;

public class RalvazoPlotBoxView extends PlotBoxView {
	public RalvazoPlotBoxView( IContentElement contentElement, ICompoundViewElement parent, IStyles styles ) {
		super( contentElement, parent, styles );
	}
	@Override
	public RalvazoPlotBox getModel() {
		return (RalvazoPlotBox)super.getModel();
	}
}
