/*
 * Abstract base for value providers that sit in a document as content elements. All of them share
 * the ID "ralvazo", take no space, draw nothing and write nothing to XML. Subclasses supply the
 * values and the animation range.
 */
package net.ralvazo.jdc.animTool;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.DoubleRange;

public abstract class RalvazoValueProvider extends ContentElement {

	public RalvazoValueProvider() {
		// Every instance gets the same ID, "ralvazo".
		setID("ralvazo");
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		// Invisible placeholder view: draws nothing and takes no space
		return new ViewElement(this, parent, styles) {

			@Override
			public void draw(Point topLeft, DrawContext context) {

			}

			@Override
			public Size measure(double lineWidth, IMeasureContext context) {
				return Size.ZERO;
			}

			@Override
			public Size measure(IMeasureContext context) {
				return Size.ZERO;
			}

			@Override
			public double maxWidth(IMeasureContext context) {
				return 0;
			}

			@Override
			public Size getSize() {
				return Size.ZERO;
			}

		};
	}

	/**
	 * Writes nothing, so the provider leaves no trace in the saved XML.
	 */
	public void writeXml(WriteXmlContext writeContext) {
	}

	/**
	 * Time range the animation spans, supplied by subclasses.
	 */
	public abstract DoubleRange getAnimationRange();

	public boolean isModelBrowserObject() {
		return false;
	}

}
