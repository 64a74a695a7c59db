/*
 * Lays out and paints a math box that wraps one child row between an opening fence and a closing
 * fence, and supplies a toolbar for editing the fence. measure derives fenceHeight from the
 * model's size or from the child's tight extents, looks up both glyphs by name in GLYPHS, and
 * caches gaps, ascent, topOffset and size in fields; draw, getAscent and getGap read those fields,
 * so measure must run first. Each glyph scales its width, stroke and spacing by relativeHeight =
 * fenceHeight / fontSize, which falls into a small band (≤ 1.1), a medium band or a large band (>
 * 3.6). The toolbar's combo boxes write the size and fence types back into the FenceBox that
 * encloses the caret.
 */
package org.jallerex.richDoc.math.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JToolBar;

import org.jallerex.richDoc.math.model.FenceBox;
import org.jallerex.richDoc.math.model.FenceType;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.swing.GrUtils;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public class FenceBoxView extends CompoundMathBoxView<RowView> {

	private static enum Orientation {
		LEFT, RIGHT
	};

	/**
	 * Used for null or unknown fence names: it takes no width, no gap and draws nothing, so only
	 * the child shows on that side.
	 */
	private static final IFenceGlyph NULL_GLYPH = new IFenceGlyph() {

		public double getWidth(double height, double relativeHeight) {
			return 0;
		}

		public void draw(Point location, double height, double relativeHeight, DrawContext context, IMathBoxView view) {
		}

		@Override
		public double getGap(double fenceHeight, double relativeHeight) {
			return 0;
		}
	};

	/**
	 * At or below this relative height glyphs keep their plain form; above LARGE_TRESHOLD they are
	 * stretched; between the two, widths and strokes are interpolated.
	 */
	private static final double SMALL_TRESHOLD = 1.1;
	private static final double LARGE_TRESHOLD = 3.6;
	private static final double MAX_NARROWING_FACTOR = 1.4;
	private static final double MIN_STROKE_WIDTH = 0.04;
	/**
	 * Equals MIN_STROKE_WIDTH times MAX_NARROWING_FACTOR (0.04 × 1.4), so a bracket's stroke is
	 * continuous where the medium band meets the large band.
	 */
	private static final double MAX_STROKE_WIDTH = 0.055999999999999994;
	private static final double HORIZ_GAP = 0.06;

	/**
	 * Geometric interpolation, MAX_NARROWING_FACTOR^(log(r/1.1)/log(3.6/1.1)), which gives 1 at r
	 * = 1.1 and 1.4 at r = 3.6; at r ≈ 1.99, the geometric mean of the thresholds, it gives √1.4 ≈
	 * 1.18.
	 */
	private static double getNarrowingFactor(double relativeHeight) {
		return Math.exp(Math.log(relativeHeight / SMALL_TRESHOLD) * Math.log(MAX_NARROWING_FACTOR)
				/ Math.log(LARGE_TRESHOLD / SMALL_TRESHOLD));
	}

	/**
	 * Draws font-based symbols in three variants, the base name plus "_m" and "_p" suffixes; the
	 * mirror flag goes to each proxy and also flips the hand-built large path.
	 */
	private static class PredefinedGlyph implements IFenceGlyph {

		SymbolGlyphProxy small, medium, large;

		protected boolean mirror;

		public PredefinedGlyph(String name, boolean mirror) {
			small = new SymbolGlyphProxy(name, mirror);
			medium = new SymbolGlyphProxy(name + "_m", mirror);
			large = new SymbolGlyphProxy(name + "_p", mirror);
			this.mirror = mirror;
		}

		/**
		 * height / relativeHeight equals fontSize, so the large variant is always measured at 3.6
		 * × fontSize and narrowed by 1.4; with fontSize 10 its width stays fixed however tall the
		 * fence is.
		 */
		public double getWidth(double height, double relativeHeight) {

			if (isSmall(relativeHeight)) {
				return small.measure(height).getWidth();
			}

			if (isLarge(relativeHeight)) {

				return large.measure(height / relativeHeight * LARGE_TRESHOLD).getWidth() / MAX_NARROWING_FACTOR;

			}

			return medium.measure(height).getWidth() / getNarrowingFactor(relativeHeight);

		}

		public void draw(Point location, double height, double relativeHeight, DrawContext context,
				IMathBoxView view) {

			if (isSmall(relativeHeight)) {

				small.draw(location, context, height, view);

			} else if (isLarge(relativeHeight)) {

				drawLarge(location, height, relativeHeight, context, view);

			} else {

				// The medium symbol gets the height divided by the narrowing factor as its first
				// size argument and the full height as its second.
				medium.draw(location, context, height / getNarrowingFactor(relativeHeight), height, view);

			}

		}

		/**
		 * Builds a tall glyph from the large path: the path is narrowed and, for a mirrored glyph,
		 * flipped; a reversed copy is reflected and appended with connect set, so the two halves
		 * join across the gap.
		 */
		protected void drawLarge(Point location, double height, double relativeHeight, DrawContext context,
				IMathBoxView view) {

			GeneralPath path = new GeneralPath();

			path.append(large.getPath(), false);

			AffineTransform t = new AffineTransform();
			t.scale((mirror ? -1 : 1) / MAX_NARROWING_FACTOR, 1);
			path.transform(t);

			t = new AffineTransform();

			// From here on the local name mirror hides the boolean field; the field was read in
			// the transform above.
			GeneralPath mirror = GrUtils.createReversedPath(path);

			// The gap is in glyph units, 0 at r = 3.6 and 1 at r = 7.2; the reflection y → pad − y
			// mirrors the copy about y = pad/2.
			double pad = (relativeHeight / LARGE_TRESHOLD) - 1;

			t.translate(0, pad);
			t.scale(1, -1);

			mirror.transform(t);

			path.append(mirror, true);

			t = new AffineTransform();

			double scale = height / relativeHeight * LARGE_TRESHOLD;

			// AffineTransform operations apply in reverse order, so points are first shifted by
			// the bounding box, then scaled by fontSize × 3.6, then moved to location, which puts
			// the box's top-left exactly at location.
			t.translate(location.getX(), location.getY());
			t.scale(scale, scale);

			Rectangle bounds = CompoundShape.fromAwtShape(path).getBoundingRect(false);
			t.translate(-bounds.getLeft(), -bounds.getTop());

			path.transform(t);

			context.getGraphics().fill(path);
		}

		public double getGap(double fenceHeight, double relativeHeight) {
			return fenceHeight / relativeHeight * HORIZ_GAP;
		}

	}

	/**
	 * Expects the large path to split into at least two subpaths; the second is shifted down by
	 * half the pad and joined to the first to form the upper half of the brace.
	 */
	private static class CurlyBraceGlyph extends PredefinedGlyph {

		public CurlyBraceGlyph(String name, boolean mirror) {
			super(name, mirror);
		}

		@Override
		protected void drawLarge(Point location, double height, double relativeHeight, DrawContext context,
				IMathBoxView view) {
			GeneralPath[] paths = GrUtils.splitPaths(large.getPath());

			GeneralPath path = paths[0];

			double pad = ((relativeHeight / LARGE_TRESHOLD) - 1) / 2;

			AffineTransform t = new AffineTransform();
			t.translate(0, pad);

			paths[1].transform(t);

			path.append(paths[1], true);

			t = new AffineTransform();
			t.scale((mirror ? -1 : 1) / MAX_NARROWING_FACTOR, 1);
			path.transform(t);

			t = new AffineTransform();

			double scale = height / relativeHeight * LARGE_TRESHOLD;

			t.translate(location.getX(), location.getY());
			t.scale(scale, scale);

			Rectangle bounds = CompoundShape.fromAwtShape(path).getBoundingRect(false);
			t.translate(-bounds.getLeft(), -bounds.getTop());
			path.transform(t);

			context.getGraphics().fill(path);

			// The reflection y → 2·(location.y + h) − y, with h the upper half's height, maps the
			// upper half onto the span from location.y + h to location.y + 2h, so the lower half
			// starts where the upper half ends.
			bounds = CompoundShape.fromAwtShape(path).getBoundingRect(false);
			t = new AffineTransform();
			t.translate(0, 2 * location.getY() + 2 * bounds.getHeight());
			t.scale(1, -1);
			path.transform(t);

			context.getGraphics().fill(path);

		}
	}

	/**
	 * Draws a square bracket as a three-segment polyline with square caps and mitre joins, so the
	 * corners stay sharp.
	 */
	private static class BracketGlyph implements IFenceGlyph {
		private static final double WIDTH = 0.13;

		private Orientation orientation;

		public BracketGlyph(Orientation orientation) {
			this.orientation = orientation;
		}

		/**
		 * Large brackets keep the width that r = 3.6 would give, narrowed by 1.4: with fontSize 10
		 * that is 10 × 3.6 × 0.13 / 1.4 ≈ 3.34 for any taller fence.
		 */
		public double getWidth(double height, double relativeHeight) {

			if (isLarge(relativeHeight)) {
				return LARGE_TRESHOLD * height / relativeHeight * WIDTH / MAX_NARROWING_FACTOR;
			}

			if (isSmall(relativeHeight)) {
				return height * WIDTH;
			}

			return (height * WIDTH) / getNarrowingFactor(relativeHeight);
		}

		public void draw(Point location, double height, double relativeHeight, DrawContext context,
				IMathBoxView view) {

			// The stroke is fontSize times 0.04 for small fences and 0.056 for large ones; in the
			// medium band it is 0.04 × narrowing factor, which climbs to 0.056 at r = 3.6.
			double strokeWidth = height / relativeHeight;

			if (isLarge(relativeHeight)) {

				strokeWidth *= MAX_STROKE_WIDTH;

			} else if (isSmall(relativeHeight)) {

				strokeWidth *= MIN_STROKE_WIDTH;

			} else {

				strokeWidth *= MIN_STROKE_WIDTH * getNarrowingFactor(relativeHeight);

			}

			// Width and height are reduced by one stroke width so that the stroke's outer edge
			// stays inside the measured box.
			double innerHeight = height - strokeWidth;

			double width = getWidth(height, relativeHeight) - strokeWidth;

			// The points run, centred on the origin with y pointing down, from bottom-right to
			// bottom-left to top-left to top-right, which gives a left bracket; mirrorX turns it
			// into a right bracket.
			Point[] points = new Point[] { new Point(width / 2, innerHeight / 2), new Point(-width / 2, innerHeight / 2),
					new Point(-width / 2, -innerHeight / 2), new Point(width / 2, -innerHeight / 2) };

			Stroke oldStroke = context.getGraphics().getStroke();
			context.getGraphics()
					.setStroke(new BasicStroke((float) strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

			PolyLine polyLine = new PolyLine(points);

			if (orientation == Orientation.RIGHT) {
				polyLine = polyLine.mirrorX();
			}

			// The offset moves the polyline's centre to half the outer size, which puts the outer
			// top-left corner at location.
			context.getGraphics().draw(polyLine.move(location)
					.move(new Point(width / 2 + strokeWidth / 2, innerHeight / 2 + strokeWidth / 2)).toAwt());

			context.getGraphics().setStroke(oldStroke);

		}

		@Override
		public double getGap(double fenceHeight, double relativeHeight) {
			return 0;
		}

	}

	/**
	 * Draws an L shape, a vertical bar joined to the top stroke, for ceilings; mirrorY turns it
	 * into a floor, and mirrorX flips it for the right side.
	 */
	private static class CeilGlyph implements IFenceGlyph {
		private static final double WIDTH = 0.25;
		private Orientation orientation;
		private boolean ceil;

		public CeilGlyph(Orientation orientation, boolean ceil) {
			this.orientation = orientation;
			this.ceil = ceil;
		}

		public double getWidth(double height, double relativeHeight) {

			// The width is capped by the stroke: with fontSize 10 and height 10 the stroke is 0.4,
			// so the width is min(2.5, 2.2) = 2.2.
			return Math.min(height * WIDTH, getStrokeWidth(height, relativeHeight) * 5.5);

		}

		public void draw(Point location, double height, double relativeHeight, DrawContext context,
				IMathBoxView view) {

			double strokeWidth = getStrokeWidth(height, relativeHeight);

			double innerHeight = height - strokeWidth;

			double width = getWidth(height, relativeHeight) - strokeWidth;

			Point[] points = new Point[] { new Point(-width / 2, innerHeight / 2), new Point(-width / 2, -innerHeight / 2),
					new Point(width / 2, -innerHeight / 2) };

			Stroke oldStroke = context.getGraphics().getStroke();
			context.getGraphics()
					.setStroke(new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

			PolyLine polyLine = new PolyLine(points);

			if (orientation == Orientation.RIGHT) {
				polyLine = polyLine.mirrorX();
			}

			if (!ceil) {
				polyLine = polyLine.mirrorY();
			}

			context.getGraphics()
					.draw(polyLine.move(location).move(new Point(width / 2 + strokeWidth / 2, height / 2)).toAwt());
			context.getGraphics().setStroke(oldStroke);

		}

		private double getStrokeWidth(double height, double relativeHeight) {
			double strokeWidth = (height / relativeHeight) * MIN_STROKE_WIDTH;
			return strokeWidth;
		}

		@Override
		public double getGap(double fenceHeight, double relativeHeight) {
			return 0;
		}

	}

	/**
	 * Draws a chevron with round caps; its width is always height / 4.6, whatever the band.
	 */
	private static class AngleGlyph implements IFenceGlyph {
		private Orientation orientation;

		public AngleGlyph(Orientation orientation) {
			this.orientation = orientation;
		}

		public double getWidth(double height, double relativeHeight) {

			return (height / 4.6);

		}

		private double getStrokeWidth(double height, double relativeHeight) {

			return (height / relativeHeight) * MIN_STROKE_WIDTH;

		}

		public void draw(Point location, double height, double relativeHeight, DrawContext context,
				IMathBoxView view) {

			double strokeWidth = getStrokeWidth(height, relativeHeight);

			double width = getWidth(height, relativeHeight) - strokeWidth;

			// Shrinking the height by one stroke, together with the half-stroke shift below, keeps
			// the round caps inside the box.
			height -= strokeWidth;

			Point[] points = orientation == Orientation.LEFT
					? new Point[] { new Point(width, 0), new Point(0, height / 2), new Point(width, height) }
					: new Point[] { new Point(0, 0), new Point(width, height / 2), new Point(0, height) };

			Stroke oldStroke = context.getGraphics().getStroke();
			context.getGraphics()
					.setStroke(new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

			context.getGraphics().draw(new PolyLine(points)
					.move(location.plus(strokeWidth / 2, strokeWidth / 2)).toAwt());

			context.getGraphics().setStroke(oldStroke);

		}

		public double getGap(double fenceHeight, double relativeHeight) {

			// Called with fenceHeight / relativeHeight = fontSize, so the gap is 0.03 × fontSize.
			return fenceHeight * 0.03 * 1 / relativeHeight;

		}

	}

	/**
	 * Draws a single vertical line whose width equals its stroke; the endpoints are inset by half
	 * a stroke so the round caps stay within the height.
	 */
	private static class PipeGlyph implements IFenceGlyph {

		public double getWidth(double height, double relativeHeight) {

			return getStrokeWidth(height, relativeHeight);

		}

		public void draw(Point location, double height, double relativeHeight, DrawContext context,
				IMathBoxView view) {

			double strokeWidth = getStrokeWidth(height, relativeHeight);

			Stroke oldStroke = context.getGraphics().getStroke();
			context.getGraphics().setStroke(new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			
			double x = strokeWidth / 2;
			context.getGraphics().draw(new Line(new Point(x, strokeWidth / 2), new Point(x, height - strokeWidth / 2))
					.move(location).toAwt());

			context.getGraphics().setStroke(oldStroke);

		}

		private double getStrokeWidth(double height, double relativeHeight) {

			return (height / relativeHeight) * MIN_STROKE_WIDTH;

		}

		@Override
		public double getGap(double fenceHeight, double relativeHeight) {
			// Gives 0.12 × fontSize of clearance, since fenceHeight / relativeHeight is the font
			// size.
			return fenceHeight * 0.12 * 1 / relativeHeight;
		}

	}

	private static class DoublePipeGlyph implements IFenceGlyph {

		public static final double GAP = 0.18;

		
		public double getWidth(double height, double relativeHeight) {
			
			// Two strokes plus a space of 0.18 × fontSize; draw places the second line at width −
			// x so both lines lie inside this width.
			return 2 * getStrokeWidth(height, relativeHeight) + ((height / relativeHeight) * GAP);

		}

		public void draw(Point location, double height, double relativeHeight, DrawContext context,
				IMathBoxView view) {

			double strokeWidth = getStrokeWidth(height, relativeHeight);
			double width = getWidth(height, relativeHeight);
			Stroke oldStroke = context.getGraphics().getStroke();
			context.getGraphics()
					.setStroke(new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

			double x = strokeWidth / 2;
			context.getGraphics().draw(new Line(new Point(x, strokeWidth / 2), new Point(x, height - strokeWidth / 2))
					.move(location).toAwt());

			context.getGraphics()
					.draw(new Line(new Point(width - x, strokeWidth / 2), new Point(width - x, height - strokeWidth / 2))
							.move(location).toAwt());

			context.getGraphics().setStroke(oldStroke);

		}

		private double getStrokeWidth(double height, double relativeHeight) {

			return (height / relativeHeight) * MIN_STROKE_WIDTH;

		}

		public double getGap(double fenceHeight, double relativeHeight) {
			
			return fenceHeight * 0.12 * 1 / relativeHeight;

		}

	}

	/**
	 * The contract every fence shape follows: all three methods receive the fence height and
	 * relativeHeight = height / fontSize, and draw paints with its location as the glyph's
	 * top-left.
	 */
	private interface IFenceGlyph {

		public double getWidth(double height, double relativeHeight);

		public void draw(Point location, double height, double relativeHeight, DrawContext context,
				IMathBoxView view);
		
		public double getGap(double fenceHeight, double relativeHeight);

	}

	/**
	 * Maps the fence names stored in the model to shared glyph instances, which hold only
	 * constructor settings; the two arrays are paired by position.
	 */
	private static final Hashtable<String, IFenceGlyph> GLYPHS = CollectionUtils.constructHashtable(
			new String[] { "[", "]", "langle", "rangle", "lceil", "lfloor", "rceil", "rfloor", "|", "||" },
			new IFenceGlyph[] { new BracketGlyph(Orientation.LEFT), new BracketGlyph(Orientation.RIGHT),
					new AngleGlyph(Orientation.LEFT), new AngleGlyph(Orientation.RIGHT),
					new CeilGlyph(Orientation.LEFT, true), new CeilGlyph(Orientation.LEFT, false),
					new CeilGlyph(Orientation.RIGHT, true), new CeilGlyph(Orientation.RIGHT, false),
					new PipeGlyph(), new DoublePipeGlyph() });

	static {
		// The closing parenthesis and brace reuse the opening symbols with mirror set, rather than
		// separate symbol names.
		GLYPHS.put("(", new PredefinedGlyph("lpar", false));
		GLYPHS.put(")", new PredefinedGlyph("lpar", true));

		GLYPHS.put("{", new CurlyBraceGlyph("lcbrac", false));
		GLYPHS.put("}", new CurlyBraceGlyph("lcbrac", true));

	}

	/**
	 * Assumes at least one child; measure and draw check getChildCount before calling it.
	 */
	public IMathBoxView getChild() {
		return children.get(0);
	}

	/**
	 * Set by measure and read by draw, getAscent and the tight metrics; they hold the values of
	 * the last measure.
	 */
	private double leftGap, rightGap, topOffset, ascent, fenceHeight;

	
	@Override
	public Size measure(IMeasureContext context) {
		// While size is cached, the fields above keep the values from the measure that produced
		// it.
		if (size != null) {
			return size;
		}

		boolean hasChild = getChildCount() > 0;
		Size innerSize = hasChild ? getChild().measure(context) : Size.ZERO;

		double fontSize = getFontSize(context);

		Integer modelSize = getModel().getSize();

		// In auto mode the fence covers twice the child's larger tight half and is at least
		// fontSize tall: tight ascent 8 and descent 5 at fontSize 10 give 16. Model size 2 gives
		// 1.8 × 10 = 18.
		if (modelSize == null) {
			fenceHeight = Math.max(
					2 * (hasChild ? Math.max(getChild().getTightAscent(), getChild().getTightDescent()) : 0), fontSize);
		} else {
			fenceHeight = getScaleFactor(modelSize.intValue()) * fontSize;
		}

		// The fence is centred on the baseline; with fenceHeight 16 and a child ascent of 10,
		// ascent is 10 and topOffset is 2.
		ascent = Math.max(fenceHeight / 2, hasChild ? getChild().getAscent() : 0);
		topOffset = ascent - fenceHeight / 2;

		// The descent is whichever is larger: half the fence, or the part of the child below its
		// baseline.
		double descent = Math.max(fenceHeight / 2, hasChild ? innerSize.getHeight() - getChild().getAscent() : 0);

		IFenceGlyph startGlyph = getGlyph(getModel().getStart());
		IFenceGlyph endGlyph = getGlyph(getModel().getEnd());

		leftGap = startGlyph.getGap(fenceHeight, fenceHeight / fontSize);
		rightGap = endGlyph.getGap(fenceHeight, fenceHeight / fontSize);
		
		double startWidth = startGlyph.getWidth(fenceHeight, fenceHeight / fontSize);
		double endWidth = endGlyph.getWidth(fenceHeight, fenceHeight / fontSize);

		// The width is the sum of both glyphs, both gaps and the child; the child goes after the
		// left glyph and its gap, with its baseline aligned to the box's.
		size = new Size(startWidth + endWidth + innerSize.getWidth() + leftGap + rightGap,
				ascent + descent);

		if (hasChild) {
			getChild().setLocation(new Point(startWidth + leftGap, ascent - getChild().getAscent()));
		}

		return size;
	}

	/**
	 * Accepts only model sizes 0 to 4 and throws for anything else; the toolbar's auto choice
	 * becomes a null size and never reaches this method.
	 */
	public static float getScaleFactor(int size) {
		switch (size) {
		case 0:
			return 1.0f;
		case 1:
			return 1.2f;
		case 2:
			return 1.8f;
		case 3:
			return 2.4f;
		case 4:
			return 3.0f;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public double getAscent() {
		return ascent;
	}

	@Override
	public double getTightAscent() {
		return fenceHeight / 2;
	}

	@Override
	public double getTightDescent() {
		return fenceHeight / 2;
	}

	@Override
	public void draw(Point location, DrawContext context) {
		// A null result from prepareDraw means nothing is painted.
		Rectangle bounds = prepareDraw(location, context);
		if (bounds == null) {
			return;
		}

		IFenceGlyph startGlyph = getGlyph(getModel().getStart());
		IFenceGlyph endGlyph = getGlyph(getModel().getEnd());

		boolean hasChild = getChildCount() > 0;

		Size innerSize = hasChild ? getChild().getSize() : Size.ZERO;
		
		float fontSize = getFontSize(context);
		double startWidth = startGlyph.getWidth(fenceHeight, fenceHeight / fontSize);

		Color foreColor = getForeColor(context);
		// The fore colour is set again before the end glyph, so it is painted in that colour even
		// if the start glyph changed the graphics colour.
		context.getGraphics().setColor(foreColor);
		startGlyph.draw(bounds.getTopLeft().plus(0, topOffset), fenceHeight, fenceHeight / fontSize, context, this);
		context.getGraphics().setColor(foreColor);
		// The end glyph starts at startWidth + child width + both gaps, which is the box's width
		// minus the end glyph's width.
		endGlyph.draw(bounds.getTopLeft().plus(startWidth + innerSize.getWidth() + leftGap + rightGap, topOffset), fenceHeight,
				fenceHeight / fontSize, context, this);
		
		// The child's offset was set with setLocation in measure; here it receives only the box's
		// top-left.
		if (hasChild) {
			getChild().draw(bounds.getTopLeft(), context);
		}

	}

	/**
	 * Never returns null, so measure and draw can call glyph methods without checks.
	 */
	private IFenceGlyph getGlyph(String name) {
		IFenceGlyph glyph = name != null ? GLYPHS.get(name) : null;
		return glyph != null ? glyph : NULL_GLYPH;
	}

	@Override
	public FenceBox getModel() {
		return (FenceBox) super.getModel();
	}

	public FenceBoxView(IContentElement model, ICompoundViewElement parent, IStyles styles) {
		super(model, parent, styles);
	}

	/**
	 * Outer spacing as fractions of fontSize, with a wider base when the neighbour is also a fence
	 * and up to three times more for tall boxes.
	 */
	private static final double LARGE_OUTER_GAP = 0.18, LARGE_GAP_FACTOR = 3.0, SMALL_OUTER_GAP = 0.1;

	@Override
	public double getLeadingGap(IMathBoxView leftSibling, IMathBoxView rightSibling, IMeasureContext context) {
		// The leading gap depends on the left neighbour, and the trailing gap on the right
		// neighbour.
		return getGap(leftSibling, context);
	}

	@Override
	public double getTrailingGap(IMathBoxView leftSibling, IMathBoxView rightSibling, IMeasureContext context) {
		return getGap(rightSibling, context);
	}

	/**
	 * Reads the cached size, so it needs a prior measure. Example: box height 20 at fontSize 10
	 * gives r = 2; next to a non-fence the gap is 1 × 3^(log(2/1.1)/log(3.6/1.1)) ≈ 1.74.
	 */
	private double getGap(IMathBoxView sibling, IMeasureContext context) {

		float fontSize = getFontSize(context);
		double relativeHeight = size.getHeight() / fontSize;
		double gap;
		
		if (sibling instanceof FenceBoxView)
			gap = fontSize * LARGE_OUTER_GAP;
		else
			gap = fontSize * SMALL_OUTER_GAP;

		// small expr <= 1.1
		// 1.1 < medium expr <= 3.6
		// 3.6 < large expr

		if (isLarge(relativeHeight)) {
			gap *= LARGE_GAP_FACTOR;
		} else if (!isSmall(relativeHeight))
			gap *= Math.exp(Math.log(relativeHeight / SMALL_TRESHOLD) * Math.log(LARGE_GAP_FACTOR)
					/ Math.log(LARGE_TRESHOLD / SMALL_TRESHOLD));

		return gap;
	}

	private static boolean isSmall(double relativeHeight) {
		return relativeHeight <= SMALL_TRESHOLD;
	}

	private static boolean isLarge(double relativeHeight) {
		return relativeHeight > LARGE_TRESHOLD;
	}

	@Override
	public boolean hasToolbar() {
		return true;
	}

	/**
	 * The size combo lists -1 for auto and then 0 to 4; the left and right combos list every
	 * FenceType; each combo's listener writes its choice into the FenceBox that encloses the
	 * caret.
	 */
	private static class ToolBar extends JToolBar {

		private static final Integer[] FENCE_SIZES = { -1, 0, 1, 2, 3, 4 };

		private MyComboBox comboSize, comboLeft, comboRight;
		private ActionContext context;

		private static class Renderer extends SimpleListCellRenderer {

			public Renderer(String context) {
				super(context);
			}

			@Override
			protected String getCellText(Object value) {

				// A null text leaves the cells icon-only; the base renderer, given the "Left" or
				// "Right" context, supplies the icon.
				return null;
			}

			protected Icon getCellIcon(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Icon icon = getCellIcon(value);
				// The selected cell gets a converted copy of the icon.
				return isSelected ? GrUtils.convertIcon(icon) : icon;
			}

		}

		public ToolBar(String name, ActionContext context) {
			super(name);
			this.context = context;

			comboSize = new MyComboBox(FENCE_SIZES);
			comboSize.setPreferredSizeByContent(true);
			comboSize.setRenderer(new SimpleListCellRenderer() {

				@Override
				protected String getCellText(Object value) {

					Integer size = (Integer) value;

					// Builds the label from the localised "size" pattern, using the localised
					// "auto" string in place of -1.
					return MyLocalizable.s(FenceBoxView.class, getLocale(), "size",
							new Object[] { size.intValue() == -1
									? MyLocalizable.s(FenceBoxView.class, getLocale(), "auto") : size });
				}

			});

			comboLeft = new MyComboBox(FenceType.values());
			comboLeft.setPreferredSizeByContent(true);
			comboRight = new MyComboBox(FenceType.values());
			comboRight.setPreferredSizeByContent(true);

			add(comboSize);
			addSeparator();
			add(comboLeft);
			addSeparator();
			add(comboRight);

			comboLeft.setRenderer(new Renderer("Left"));
			comboRight.setRenderer(new Renderer("Right"));

			// Item listeners fire for both deselect and select events, and also when updateToolbar
			// calls setSelectedItem, so each write sends the current selection back to the model.
			comboSize.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {
					int size = (Integer) comboSize.getSelectedItem();

					// -1 is stored as a null size, which makes measure choose the automatic
					// height.
					getFenceBox().setSize(size != -1 ? Integer.valueOf(size) : null);

				}
			});

			comboLeft.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {

					getFenceBox().setStart(((FenceType) comboLeft.getSelectedItem()).getStartType());

				}
			});

			comboRight.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {

					getFenceBox().setEnd(((FenceType) comboRight.getSelectedItem()).getEndType());

				}
			});

		}

		/**
		 * Walks up from the word at the caret to the nearest FenceBox ancestor; updateToolbar
		 * treats a null result as "no fence".
		 */
		private FenceBox getFenceBox() {
			FenceBox fence = context.getRichView().getCaret().getWord().getWord()
					.getAncestorOfType(FenceBox.class);

			return fence;
		}

		/**
		 * Syncs the combos with the fence at the caret; when there is none, the combos keep their
		 * previous selections.
		 */
		public void updateToolbar() {

			FenceBox fence = getFenceBox();

			if (fence != null) {
				comboSize.setSelectedItem(fence.getSize() != null ? fence.getSize().intValue() : -1);
				comboLeft.setSelectedItem(FenceType.fromType(fence.getStart()));
				comboRight.setSelectedItem(FenceType.fromType(fence.getEnd()));
			}

		}

	}

	/**
	 * Passes the first of the previous toolbars to the controller, which creates the new one under
	 * the name "fence".
	 */
	@Override
	public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars) {
		return new JToolBar[] { new ToolbarController(context, oldToolbars[0]).getToolbar() };
	}

	/**
	 * An inner class, so each controller belongs to one view; it builds a ToolBar and forwards
	 * updates to it.
	 */
	private class ToolbarController extends ToolbarControllerBase {

		public ToolbarController(ActionContext context, JToolBar oldToolbar) {
			super(context, oldToolbar, "fence");
		}

		@Override
		protected JToolBar createToolbar(String name) {
			return new ToolBar(name, context);
		}

		@Override
		protected ToolBar getToolbar() {
			return (ToolBar) super.getToolbar();
		}

		@Override
		protected void updateToolbar() {
			getToolbar().updateToolbar();
		}

	}

}
