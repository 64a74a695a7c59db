/*
 * Takes room only while the math is edited: measure gives a bar 2 wide and one font size high
 * then, and Size.ZERO otherwise. draw fills that bar in orange when the last measure gave a
 * non-zero size, so measure has to run before draw.
 */
package org.jallerex.richDoc.math.view;

import java.awt.Color;

import org.jallerex.richDoc.math.model.Tab;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

/**
 * An alignment stop of a displayed equation. Like a glue, it takes room and is shown only while the
 * math is edited.
 */
public class TabView extends MathBoxView implements IAlignMarkerView {
	public TabView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public Tab getModel() {
		return (Tab) super.getModel();
	}

	@Override
	public void draw(Point location, DrawContext context) {
		// Uses the size from the last measure; outside editing it is zero and nothing is drawn.
		if (!size.equals(Size.ZERO)) {
			context.getGraphics().setColor(new Color(255, 192, 128));
			context.getGraphics().fill(getBounds().offset(location).toAwt());
		}
	}

	@Override
	public Size measure(IMeasureContext context) {
		// The width is a fixed 2.0 whatever the font; at a font size of 12 the stop is 2 by 12.
		return size = isEditing() ? new Size(2.0, getFontSize(context)) : Size.ZERO;
	}
}
