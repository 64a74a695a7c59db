/*
 * Renders a SymbolBox in a drawing, treating symbol coordinates as hundredths of drawing units.
 * measure runs once and caches its result: with a 100-point font it takes the symbol's extent
 * including pins and labels and stores a hundredth of it as the model's size. draw fills the
 * selection highlight, then translates to the box position, scales by the drawing scale divided by
 * 100 and shifts so the symbol's extent starts at the box corner. It then draws the body, the pins
 * and the labels in black. In edit mode it outlines the box, with crosses at the corners and the
 * centre.
 */
package net.ralvazo.jdc.port.symbol;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

import org.jallerex.richDoc.drawing.view.DrawingElementView;
import org.jallerex.richDoc.drawing.view.IDrawingElementView;
import org.jallerex.richDoc.drawing.view.IManipulationPoint;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class SymbolBoxView extends DrawingElementView {
	
	/**
	 * Symbol extent in unscaled symbol units, before the 0.01 factor is applied.
	 */
	private Size symbolSize;

	public SymbolBoxView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	public Rectangle getShapeBounds(boolean includeCtrl, IMeasureContext context) {
		return new Rectangle(getModel().getPosition(), getModel().getSize());
	}

	public IShape2D getShape() {
		return getShapeBounds(false, null);
	}

	@Override
	public SymbolBox getModel() {
		return (SymbolBox) super.getModel();
	}

	@Override
	public IManipulationPoint[] getManipulationPoints() {
		return null;
	}

	@Override
	public void draw(Point location, DrawContext context) {
		Symbol symbol = getModel().getSymbol();
		Graphics2D g = context.getGraphics();
		// Box in screen terms: the model rectangle scaled by the drawing scale and moved to
		// location.
		Rectangle b = getShapeBounds(false, context).scale(getDrawing().getScale()).move(location);
		boolean sel = isSelected(context);

		if (sel) {
			g.setColor(SELECTED_COLOR_TRANSPARENT);
			g.fill(b.toAwt());
		}
		// Without a resolved symbol only the selection fill appears.
		if (symbol == null)
			return;
		AffineTransform old = g.getTransform();
		Font oldFont = g.getFont();
		Stroke oldStroke = g.getStroke();
		// Stroke and font sizes are in symbol units; after scaling by s/100, a scale of 1 gives a
		// stroke of 0.1 and a font of size 1.
		g.setStroke(new BasicStroke(10));
		g.setFont(new Font("Arial", Font.PLAIN, 100));
		double s = getDrawing().getScale();
		g.translate(location.getX() + getModel().getPosition().getX() * s, 
				location.getY() + getModel().getPosition().getY() * s);
		g.scale(s/100, s/100);
		// shift so that the symbol's bounding rectangle starts at the origin
		
		Rectangle rect = getModel().getSymbol().getBorderWithPinsAndTexts(context.getGraphics());
		// Uses the same 100-point font as measure, so this shift matches the measured size; a
		// leftmost extent at -300 is moved by +300 to the box's left edge.
		g.translate(-rect.getLeft(), -rect.getTop());
		
		g.setColor(Color.BLACK);
		symbol.draw(context.getGraphics(), Point.ZERO, 0, false);
		symbol.drawPinTexts(context.getGraphics());
		// The transform is restored before the edit outline because b is already in untransformed
		// coordinates.
		g.setTransform(old);
		if (getDrawing().isBeingEditted(context)) {
			context.getGraphics().setStroke(new BasicStroke(0.1f));
			context.getGraphics().setColor(Color.BLACK);
			context.getGraphics().draw(b.toAwt());
			context.getGraphics().setStroke(new BasicStroke(0.5f));
			for (Point p : b.getPoints())
				drawCross(context.getGraphics(), p);
			drawCross(context.getGraphics(), b.getCenter());
		}
		g.setStroke(oldStroke);
		g.setFont(oldFont);
	}

	@Override
	public IDrawingElementView contains(Point point, IMeasureContext context) {
		return getShapeBounds(false, context).scale(getDrawing().getScale()).distance(point) < 5 ? this : null;
	}

	@Override
	public Size measure(double width, IMeasureContext context) {
		return measure(context);
	}
	
	@Override
	public boolean isRectangular() {
		return true;
	}

	@Override
	public Size measure(IMeasureContext context) {
		// Computed only once; a symbol resolved or changed later does not change the cached size.
		if (size == null) {
			Graphics2D g = context.getGraphics();
			Font oldFont = g.getFont();
			g.setFont(new Font("Arial", Font.PLAIN, 100));
			AffineTransform old = g.getTransform();
			scaleToSymbol(g);
			Symbol symbol = getModel().getSymbol();
			if (symbol != null) {
				symbolSize = symbol.getBorderWithPinsAndTexts(context.getGraphics()).getSize();
				// A 100 factor converts symbol units to drawing units; for example, an extent of
				// 2500 by 1200 becomes 25 by 12.
				getModel().setSize(symbolSize.scale(0.01));
			}
			// The returned size is the model size multiplied by the drawing scale.
			Rectangle b = getShapeBounds(false, context).scale(getDrawing().getScale());
			g.setTransform(old);
			g.setFont(oldFont);
			size = b.getSize();
		}
		return size;
	}

	private void scaleToSymbol(Graphics2D g) {
		double s = getFontSize(null);	
		g.scale(s/100, s/100);
	}
}
