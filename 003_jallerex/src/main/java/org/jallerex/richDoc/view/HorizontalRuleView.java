/*
 * Lays out and paints a horizontal rule as a line across the full available width. Its thickness
 * comes from the ruleWidth style scaled by the font size, and it is drawn at the vertical centre
 * of the view's bounds.
 */
package org.jallerex.richDoc.view;

import java.awt.BasicStroke;
import java.awt.Stroke;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class HorizontalRuleView extends ViewElement
{
	private double lastWidth;

	public HorizontalRuleView(final IContentElement contentElement,
			final ICompoundViewElement parent, final IStyles styles)
	{
		super(contentElement, parent, styles);
	}

	@Override
	public void draw(final Point location, final DrawContext context)
	{
		final Rectangle bounds = prepareDraw(location, context);
		if (bounds == null)
		{
			return;
		}
		context.getGraphics().setColor(getForeColor(context));
		final Stroke oldStroke = context.getGraphics().getStroke();
		// A stroke as thick as the bounds, centred vertically, fills the bounds exactly; the old
		// stroke is restored afterwards.
		context.getGraphics().setStroke(
				new BasicStroke((float) bounds.getHeight()));
		context.getGraphics().draw(
				new Line(
						new Point(bounds.getLeft(), bounds.getCenterY()),
						new Point(bounds.getRight(), bounds.getCenterY()))
						.toAwt());
		context.getGraphics().setStroke(oldStroke);
	}

	@Override
	public Size measure(final double width, final IMeasureContext context)
	{
		// The cached size is returned whenever one is set, even when a different width is passed.
		if (size != null)
		{
			return size;
		}
		lastWidth = width;
		// ruleWidth is relative to the font size; with the default 0.04 and a 12 pt font the rule
		// is 0.48 pt thick.
		size = new Size(width, getSafeFloatStyleValue("ruleWidth", context,
				0.04f) * getFontSize(context));
		return size;
	}

	@Override
	public Size measure(final IMeasureContext context)
	{
		// Reuses the width from the last width-based measure call, which is 0 before any such
		// call.
		return measure(lastWidth, context);
	}

	@Override
	public double maxWidth(final IMeasureContext context)
	{
		return 0;
	}
}
