/*
 * Draws a button as a rounded rectangle around its text and sizes it from text metrics measured at
 * the current scale. measure() must run before getShape() gives a useful outline, because it fills
 * stringSize, the unscaled text size that getShape() pads by GAP on each side. contains() and
 * drawButton() both rebuild that shape and scale it. Both measure() and drawButton() switch on
 * fractional font metrics and put the previous hint back before returning.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import org.jallerex.richDoc.drawing.model.SwfButton;
import org.jallerex.richDoc.io.export.swf.SwfGraphics;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.RoundedRectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class SwfButtonView extends DrawingElementView {

	/**
	 * Padding between the text and the outline, in unscaled units; at scale 12 it is 1.2 pixels
	 * per side.
	 */
	private static final double GAP = 0.1;
	/**
	 * Unscaled text size, set by measure(); until then it is zero, so getShape() gives only the
	 * 0.2 by 0.2 padding box.
	 */
	private Size stringSize = Size.ZERO;

	public SwfButtonView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	public IManipulationPoint[] getManipulationPoints() {
		return null;
	}

	public Rectangle getShapeBounds(boolean includeCtrl, IMeasureContext context) {
		return getShape().getBoundingRect(includeCtrl);
	}

	@Override
	public SwfButton getModel() {
		return (SwfButton) super.getModel();
	}

	/**
	 * Built at the model position in unscaled units; callers scale it and move it to the draw
	 * position.
	 */
	public IShape2D getShape() {
		return new RoundedRectangle(new Rectangle(getModel().getUpperLeft(),
				stringSize.plus(2 * GAP, 2 * GAP)), 0.3);
	}

	public Size measure(double width, IMeasureContext context) {
		return measure(context);
	}

	public boolean isRectangular() {
		return true;
	}

	/**
	 * Returns the cached size if there is one, so stringSize is only measured once. Example at
	 * scale 12: text bounds of 60 by 14 give stringSize 5 by 1.1667, and the size is (5.2 by
	 * 1.3667) times 12, which is 62.4 by 16.4.
	 */
	public Size measure(IMeasureContext context) {
		if (size != null)
			return size;
		double scale = getScale();

		Font f = createFont(scale);
		String text = getModel().getText();
		Graphics2D g = context.getGraphics();
		Object h = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		FontMetrics fm = g.getFontMetrics(f);
		// The text is measured with the scaled font, then divided by the scale to store it in
		// unscaled units.
		stringSize = new Rectangle(fm.getStringBounds(text, g)).getSize().scale(
				1 / scale);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, h);
		return size = stringSize.plus(2 * GAP, 2 * GAP).scale(scale);
	}

	public IDrawingElementView contains(Point location, IMeasureContext context) {
		double scale = getScale();
		IShape2D shape = getShape().scale(scale);
		// A point counts as a hit when the scaled shape's distance to it is below 3.
		double dist = shape.distance(location);
		return dist < 3 ? this : null;
	}

	public void draw(Point location, DrawContext context) {
		// Nothing is drawn when the target graphics is an SwfGraphics.
		if (context.getGraphics() instanceof SwfGraphics)
			return;
		drawButton(location, context, false);
	}

	/**
	 * The hover flag only changes the gradient colours. The stroke and the fractional-metrics hint
	 * are saved first and restored at the end, so the caller's graphics state is left as it was.
	 */
	public void drawButton(Point location, DrawContext context, boolean hover) {
		double scale = getScale();
		Graphics2D g = context.getGraphics();
		Stroke s = g.getStroke();
		Object h = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		// The outline width is half the scaled padding.
		g.setStroke(new BasicStroke((float) (GAP * (scale / 2))));
		IShape2D shape = getShape().scale(scale).move(location);
		g.setPaint(shape.getBoundingRect(false).createGradientPaint(
				hover ? new Color(255, 255, 128) : new Color(245, 245, 245),
				hover ? new Color(255, 240, 240) : new Color(200, 200, 200)));
		g.fill(shape.toAwt());
		g.setColor(context.isSelectedElement(this) ? SELECTED_COLOR : Color.BLACK);
		g.draw(shape.toAwt());
		Font f = createFont(scale);
		g.setFont(f);
		FontMetrics fm = context.getGraphics().getFontMetrics(f);
		Point ul = shape.getBoundingRect(false).getTopLeft()
				.plus(GAP * scale, GAP * scale);
		g.setColor(Color.BLUE);
		// The baseline sits one font ascent below the padded top-left corner, so the text starts
		// inside the padding.
		g.drawString(getModel().getText(), (float) ul.getX(), (float) ul.getY()
				+ fm.getAscent());
		g.setStroke(s);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, h);
	}

	private Font createFont(double scale) {
		// The size passed to the constructor is replaced by deriveFont, so the font size equals
		// the scale.
		return new Font("Arial", Font.PLAIN, 10).deriveFont((float) (1 * scale));
	}
}
