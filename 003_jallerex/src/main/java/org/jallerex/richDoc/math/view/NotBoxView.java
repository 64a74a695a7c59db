/*
 * Wraps one child row with a slash drawn over it. measure grows the box so it is at least as wide
 * and as tall as the slash, with half the slash above the ascent line and half below. It also
 * shifts the child so that both are centered. draw paints the child first and then the slash with
 * a temporary stroke.
 */
package org.jallerex.richDoc.math.view;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.jallerex.richDoc.math.model.NotBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;

/**
 * Draws its content with a slash across it.
 * 
 * The slash is sized from the math font size and centered
 * horizontally at the ascent line.
 */
public class NotBoxView extends CompoundMathBoxView<RowView> {
	
	/**
	 * Both slash factors are multiplied by the font size.
	 */
	private static final double SLASH_WIDTH = 0.5;
	private static final double SLASH_HEIGHT = 0.92;
	private double ascent;
	private double tightAscent;
	private double tightDescent;
	/**
	 * Horizontal shift that centers the child when the slash is wider than the child; it is set in
	 * measure and used in draw.
	 */
	private Vector offset;

    public NotBoxView(IContentElement contentElement,
    		ICompoundViewElement parent, IStyles styles) {
        super(contentElement, parent, styles);
    }
    
	@Override
	public NotBox getModel() {
		return (NotBox) super.getModel();
	}
	
	public IMathBoxView getChild() {
		return children.get(0);
	}

	@Override
	public Size measure(IMeasureContext context) {
		if (size != null)
			return size;
		
		// With fontSize 20 the slash is 10 wide and 18.4 tall, 9.2 on each side of the ascent
		// line. For a child 6 wide and 16 tall with ascent 12, ascent = max(12, 9.2) = 12 and
		// descent = max(4, 9.2) = 9.2. The size is then 10 by 21.2, with an offset of 2.
		float fontSize = getFontSize(context);
		double slashWidth = fontSize * SLASH_WIDTH;

		Size innerSize = getChild().measure(context);
		double slashHeight = fontSize * SLASH_HEIGHT;
		
		tightAscent = Math.max(getChild().getTightAscent(), slashHeight / 2);
		tightDescent = Math.max(getChild().getTightDescent(), slashHeight / 2);
		ascent = Math.max(getChild().getAscent(), slashHeight / 2);
		
		double descent = Math.max(innerSize.getHeight() - getChild().getAscent(), slashHeight / 2);
		
		size = new Size(Math.max(innerSize.getWidth(), slashWidth), ascent + descent);
		
		offset = new Vector((size.getWidth() - innerSize.getWidth()) / 2, 0);
		// Aligns the child's ascent line with this box's ascent line; the horizontal offset is
		// applied in draw instead.
		getChild().setLocation(new Point(0, ascent - getChild().getAscent()));
		
		return size;
	}
	
	@Override
	public double getTightAscent() {
		return tightAscent;
	}
	
	@Override
	public double getTightDescent() {
		return tightDescent;
	}
	@Override
	public double getAscent() {
		return ascent;
	}

	@Override
	public void draw(Point location, DrawContext context) {
		location = location.plus(getLocation());
		double mathFontSize = getMathFontSize(context);
		getChild().draw(location.plus(offset), context);
		
		Graphics2D g = context.getGraphics();
		
		g.setColor(getForeColor(context));
		Stroke oldStroke = g.getStroke();

		// The stroke is 4% of the math font size, 0.8 at size 20. The rectangle is inflated by
		// half the slash size minus the stroke width, so the round caps keep the line within the
		// slash dimensions.
		final double strokeWidth = mathFontSize * 0.04;
		g.setStroke(new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		
		
		Point center = location.plus(size.getWidth() / 2, ascent);
		g.draw(new Rectangle(center)
				.inflate((mathFontSize * SLASH_WIDTH - strokeWidth) / 2,
						(mathFontSize * SLASH_HEIGHT - strokeWidth) / 2)
				.getDiagonal().toAwt());
		
		// Restores the previous stroke so that later drawing is not affected by this one.
		g.setStroke(oldStroke);
	}
}
