/*
 * Lays out and draws a radical sign around a body, with an index child placed in the notch on its
 * left (children: index first, then body). measure chooses clearance from the body's tight height
 * and derives the sizes of the sign's segments. It then places the index and body and caches the
 * size and ascent. draw reuses the stored segment sizes, so measure must run before it. The sign
 * is filled as an outlined polyline whose width varies by segment.
 */
package org.jallerex.richDoc.math.view;

import org.jallerex.richDoc.math.model.SqrtBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.SelectionMode;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Size;

public class SqrtBoxView extends CompoundMathBoxView<RowView> {

	// square root geometric parameters
	private static final double STROKE_WIDTH = 0.04;
	/**
	 * Stroke multipliers scale the base stroke width; the end fractions scale risingSize; the
	 * other constants are fractions of the font size.
	 */
	private static final double STRONG_STROKE = 1.8;
	private static final double LIGHT_STROKE = 0.5;
	private static final double RISING_WIDTH = 0.55;
	private static final double FALLING_FRACTION = 0.48;
	private static final double ROOT_END_HEIGHT_FRACTION = 0.07; // risingSize.height
	private static final double ROOT_END_WIDTH_FRACTION = 0.2; // risingSize.width
	private static final double TOP_GAP = 0.2;
	private static final double EXTENT = 0.20;
	private static final double LEFT_GAP = 0.07;

	private double boxAscent;

	// measure
	/** horizontal offset of the radical leaving room for the index */
	private double rootXOffset;
	/**
	 * Segment sizes computed by measure and read by draw.
	 */
	private Size risingSize;
	private Size fallingSize;
	private Size endSize;

	public SqrtBoxView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public SqrtBox getModel() {
		return (SqrtBox) super.getModel();
	}

	@Override
	public void draw(Point location, DrawContext context) {
		super.draw(location, context);
		// location becomes this box's top-left by adding its own location.
		location = location.plus(getLocation());

		// A fully selected box draws its sign in the highlight text color.
		context.getGraphics().setColor(
				getSelectionMode() != SelectionMode.FULL ? getForeColor(context)
						: HIGHLIGHT_TEXT);

		double fontSize = getFontSize(context);
		double boxHeight = size.getHeight();
		double leftGap = LEFT_GAP * fontSize;

		// The points trace the sign from left to right: a short tick rising to p2, a stroke down
		// to the bottom at p3, a long stroke up to p4, then the top bar to p5.
		Point p1 = new Point(rootXOffset, boxHeight - fallingSize.getHeight()
				+ endSize.getHeight());
		Point p2 = new Point(rootXOffset + endSize.getWidth(), boxHeight
				- fallingSize.getHeight());
		Point p3 = new Point(rootXOffset + endSize.getWidth()
				+ fallingSize.getWidth(), boxHeight);
		Point p4 = new Point(rootXOffset + endSize.getWidth()
				+ fallingSize.getWidth() + risingSize.getWidth(), boxHeight
				- risingSize.getHeight());
		Point p5 = new Point(getSize().getWidth() - leftGap, boxHeight
				- risingSize.getHeight());

		double width = STROKE_WIDTH * getFontSize(context);

		// The shape is shifted right by leftGap and up half a stroke. Segment widths are light for
		// the tick, strong for the downstroke, and the base width for the rest.
		context.getGraphics().fill(
				new PolyLine(new Point[] { p1, p2, p3, p4, p5 })
						.move(location.plus(leftGap, -width / 2)).toAwtOutlineBevel(
								new double[] { width * LIGHT_STROKE,
										width * STRONG_STROKE, width, width },
								new double[] { 0, width / 2, 0, 0 }));
	}

	@Override
	public Size measure(IMeasureContext context) {
		if (size != null)
			return size;

		double fontSize = getFontSize(context);
		Size sRoot = getRoot().measure(context);
		Size sBody = getBody().measure(context);

		final double TIGHT_BODY_TRESHOLD = 1.0 * fontSize;
		final double TIGHT_CLEARANCE = 0.1 * fontSize;
		final double LOOSE_CLEARANCE = 0.06 * fontSize;
		final double MINIMUM_HEIGHT = 0.95 * fontSize;

		double tightBodyHeight = getBody().getTightAscent()
				+ getBody().getTightDescent();
		double topHeight;
		double bottomHeight;
		double bodyYOffset;

		// Bodies with a tight height under one font size get clearance from their tight extents,
		// padded evenly up to MINIMUM_HEIGHT. E.g. font 20 with tight ascent 8 and descent 2 gives
		// top 10 and bottom 4. Their sum 14 is under 19, so each gains 2.5, giving 12.5 and 6.5.
		if (tightBodyHeight < TIGHT_BODY_TRESHOLD) {
			topHeight = getBody().getTightAscent() + TIGHT_CLEARANCE;
			bottomHeight = getBody().getTightDescent() + TIGHT_CLEARANCE;
			if (topHeight + bottomHeight < MINIMUM_HEIGHT) {
				double delta = MINIMUM_HEIGHT - (topHeight + bottomHeight);
				topHeight += delta / 2;
				bottomHeight += delta / 2;
			}
			// This puts the body's baseline topHeight below the inner top.
			bodyYOffset = topHeight - getBody().getAscent();
		} else {
			// Taller bodies use their full ascent and descent plus the smaller loose clearance.
			topHeight = getBody().getAscent() + LOOSE_CLEARANCE;
			bottomHeight = sBody.getHeight() - getBody().getAscent()
					+ LOOSE_CLEARANCE;
			bodyYOffset = LOOSE_CLEARANCE;
		}

		double innerHeight = topHeight + bottomHeight;
		double strokeWidth = STROKE_WIDTH * fontSize;

		risingSize = new Size(RISING_WIDTH * fontSize, innerHeight);

		final double MIN_SLOPE = 2;
		// The rising stroke must be at least twice as tall as it is wide; e.g. font 20 and height
		// 19 give width 11 and slope about 1.73, so the width becomes 9.5.
		if (risingSize.getHeight() / risingSize.getWidth() < MIN_SLOPE) {
			risingSize = new Size(risingSize.getHeight() / 2,
					risingSize.getHeight());
		}

		fallingSize = risingSize.scale(FALLING_FRACTION);
		endSize = new Size(risingSize.getWidth() * ROOT_END_WIDTH_FRACTION,
				risingSize.getHeight() * ROOT_END_HEIGHT_FRACTION);

		// leftWidth plus rightWidth is the sign's full width. The sign moves right only when the
		// index is wider than leftWidth; e.g. leftWidth 10 and index width 14 give offset 4.
		double leftWidth = 2 * fallingSize.getWidth() + endSize.getWidth();
		double rightWidth = risingSize.getWidth() + fallingSize.getWidth() + endSize.getWidth() - leftWidth;
		rootXOffset = Math.max(leftWidth, sRoot.getWidth()) - leftWidth;

		// In both branches this equals the body's baseline: strokeWidth + bodyYOffset + body
		// ascent.
		boxAscent = strokeWidth + topHeight;

		// The index is right-aligned at leftWidth, with its bottom a falling-stroke height above
		// the inner bottom.
		getRoot().setLocation(
				new Point(rootXOffset + leftWidth - sRoot.getWidth(),
						innerHeight - fallingSize.getHeight()
								- sRoot.getHeight()));
		double leftGap = LEFT_GAP * fontSize;
		// The body starts after leftGap and the whole sign, and below the top bar's stroke.
		getBody().setLocation(
				new Point(leftGap + rootXOffset + leftWidth + rightWidth,
						strokeWidth + bodyYOffset));

		this.size = new Size(leftGap + rootXOffset + leftWidth + rightWidth + sBody.getWidth(),
				innerHeight + strokeWidth);

		return size;
	}

	@Override
	public double getAscent() {
		return boxAscent;
	}

	public IMathBoxView getRoot() {
		return children.get(0);
	}

	public IMathBoxView getBody() {
		return children.get(1);
	}

	@Override
	public boolean isChildSmaller(IMathBoxView child, IMeasureContext context) {
		// Only the index is reported as smaller.
		return child == getRoot();
	}

}
