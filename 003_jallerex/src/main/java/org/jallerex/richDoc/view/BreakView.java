/*
 * Stands for a line break in the view tree. It reports itself empty and invisible with zero
 * maximum width, so layout code is expected to skip it rather than draw or measure it.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.Break;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

/**
 * Represents a line-break in a document.
 */
public class BreakView extends InlineViewElement {

	/**
	 * The styles argument is not passed to the superclass.
	 */
	public BreakView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent);
	}

	@Override
	public Break getModel() {
		return (Break)super.getModel();
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public Object getStyleValue(String name, IMeasureContext context) {
		// Forces "visible" to false whatever the styles say, matching isVisible.
		if ("visible".equals(name)) return Boolean.FALSE;

		return super.getStyleValue(name, context);
	}
	
	@Override
	public void draw(Point location, DrawContext context) {
		// Drawing and both measure variants throw, so callers must check visibility before calling
		// them.
		throw new UnsupportedOperationException();
	}

	@Override
	public Size measure(double width, IMeasureContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Size measure(IMeasureContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isVisible(IMeasureContext context) {
		return false;
	}

	@Override
	public double maxWidth(IMeasureContext context) {
		return 0;
	}
	
	
	
}
