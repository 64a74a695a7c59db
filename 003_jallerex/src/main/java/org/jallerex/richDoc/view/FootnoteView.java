/*
 * A footnote marker view that takes no space and draws nothing. Every measure call sets and
 * returns a zero size whatever the width, and its maximum width is zero, yet it never reports
 * itself as empty.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

public class FootnoteView extends InlineViewElement {

	public FootnoteView(IContentElement contentElement,
			ICompoundViewElement parent) {
		super(contentElement, parent);
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void draw(Point location, DrawContext context) {
	}

	@Override
	public Size measure(double width, IMeasureContext context) {
		return measure(context);
	}

	public Size measure(IMeasureContext context) {
		return size = Size.ZERO;
	}
	@Override
	public double maxWidth(IMeasureContext context) {
		return 0;
	}
}
