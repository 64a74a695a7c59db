/*
 * Lays out a fill element whose width is set from outside and whose height is the font ascent, and
 * paints a row of dots across it for the dots fill type. measure caches size from the stored width
 * and a height computed once from font metrics; setWidth updates the width and any cached size,
 * and drawDots uses the height and baseline offset filled in by measure.
 */
package org.jallerex.richDoc.view;

import java.awt.FontMetrics;

import org.jallerex.richDoc.math.view.MathWordView;
import org.jallerex.richDoc.model.InlineFill;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class InlineFillView extends InlineViewElement {
	/**
	 * Zero until setWidth is called; maxWidth reports 0 whatever the width.
	 */
	private double width = 0;
	private Double height;
	private double offset;

	public InlineFillView(InlineFill contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent);
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	public void setWidth(double width) {
		this.width=width;
		// Keeps an already measured size in step, leaving its height as it was.
		if (size != null) {
			size = new Size(width, size.getHeight());
		}
	}

	@Override
	public InlineFill getModel() {
		return (InlineFill) super.getModel();
	}

	@Override
	public void draw(Point location, DrawContext context) {
		switch(getModel().getType()) {
			case dots:
				drawDots(location, context);
		}
	}

	private void drawDots(Point location, DrawContext context) {
		context.getGraphics().setColor(getForeColor(context));
		Rectangle bounds = getBounds().offset(location);
		// Spacing scales with height: at ascent 12, dots of radius 0.8 are 9 apart, starting 4 in
		// from the right edge and continuing while more than 4 from the left edge.
		double radius = height/15;
		double dist = height*.75;
		double gap = height/3;
		// Dots sit the baseline offset above the bottom edge.
		double y = bounds.getBottom()-offset;
		for (double x = bounds.getRight()-gap; x>bounds.getLeft()+gap; x-=dist) {
			context.getGraphics().fill(new Circle(new Point(x, y), radius).toAwt());
		}
	}

	@Override
	public Size measure(double width, IMeasureContext context) {
		return measure(context);
	}

	@Override
	public Size measure(IMeasureContext context) {
		if (size == null) {
			size = new Size(width, getHeight(context));
		}
		return size;
	}

	private double getHeight(IMeasureContext context) {
		// Ascent and baseline offset are computed on the first call and reused by drawDots and
		// getBaselineAscent.
		if (height == null) {
			font = getFont(context);
			FontMetrics metrics = context.getGraphics().getFontMetrics(font);
			height = (double) metrics.getAscent();
			offset = MathWordView.getBaselineOffset(context.getGraphics(), font);
		}
		return height;
	}

	@Override
	public double getBaselineAscent() {
		return height;
	}

	@Override
	public double maxWidth(IMeasureContext context) {
		return 0;
	}
}
