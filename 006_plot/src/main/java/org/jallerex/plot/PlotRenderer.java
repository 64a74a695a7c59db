/*
 * Draws a line plot of one independent vector against one or more dependent vectors onto a
 * Graphics2D, clipped to a bounding rectangle. render() checks the spec and then picks one of two
 * layouts. The single layout puts all curves in one plot area, with one Y axis column per set
 * unless Y is common. The multiple layout stacks one band per set. Each layout works in the same
 * order: it carves rectangles from the bounds bottom-up, derives a maximum grid count from the
 * free height, fits Y ranges with optimizeYRanges, fits the X axis iteratively in
 * calculateAxisXLayout, and only then draws. Layout fields and the per-set lists are only appended
 * to, and are filled before rendering reads them; axis labels are InlineMathView objects cached
 * per NiceNumber.
 */
package org.jallerex.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.math.view.InlineMathView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.NiceNumber;
import org.jallerex.utils.math.MathUtils;

public class PlotRenderer {


	private PlotRenderingSpec spec;
	
	private Graphics2D g;
	
	/**
	 * Relative tolerance for floating comparisons; in the efficiency searches, e*(1+Eps) >= best
	 * lets a near tie go to the later, larger grid count.
	 */
	private static final double Eps = 1e-14;

	/**
	 * Minimum distance between Y grid lines, in font heights; the usable interval count is plot
	 * height divided by h*MinSpacing.
	 */
	private static final double MinSpacing = 1.5;

	/**
	 * Bounds of the interval counts tried for an axis; if fewer than GridMin intervals fit, the
	 * layout reports failure.
	 */
	private static final int GridMin = 2, GridMax = 10;

	/** Font height in device units. */
	private double h = 1;	

	/** 
	 * Plot bounding rectangle, device units.
	 */
	private Rectangle rcBounds;
	
	/**
	 * Title rectangle, device units.
	 */
	private Rectangle rcTitle;

	/**
	 * Description rectangle of independent variable, device units.
	 */
	private Rectangle rcDescX;

	/**
	 * Axis rectangle of independent variable, device units.
	 */
	private Rectangle rcAxisX;

	/**
	 * Exponent rectangle of independent variable, device units.
	 */
	private Rectangle rcMultX;
	
	
	/** Metrics of the drawing font */
	private FontMetrics fm;
	private PlotBoxView view;
	private IStyles styles;
	private DrawContext context;
	private Font font;

	/**
	 * Font, metrics and h are captured once from the graphics; h, the font size, is the unit for
	 * every gap and row height below.
	 */
	public PlotRenderer(PlotRenderingSpec spec, PlotBoxView view, Rectangle rcBounds, DrawContext context, IStyles styles) {
		this.spec = spec;
		this.view = view;
		g = context.getGraphics();
		// A derived draw context is kept for style lookups and for measuring and drawing the math
		// label views.
		this.context = context.createTransformedContext(null);
		this.rcBounds = rcBounds;
		fm = g.getFontMetrics();
		font = g.getFont();
		h = font.getSize2D();
		this.styles = styles;
	}
	
	/**
	 * Ranges and multipliers of Y axis, one per set.
	 */
	private ArrayList<NiceRange> rangesY = new ArrayList<>();
	
	/**
	 * Range and multiplier of X axis.
	 */
	private NiceRange rangeX;

	/**
	 * Rectangles of Y multipliers, one per set, device units.
	 */
	private ArrayList<Rectangle> arcMultsY = new ArrayList<>();

	/**
	 * Y axes rectangles (ordinate size), one per set, device units.
	 */
	private ArrayList<Rectangle> arcAxesY = new ArrayList<>();
	
	/**
	 * Sequential visible number count for Y axes, one per set, device units.
	 */
	private ArrayList<Rectangle> arcCountsY = new ArrayList<>();

	/**
	 * Plot rectangles, one per set, device units.
	 */
	private ArrayList<Rectangle> arcPlots = new ArrayList<>();
	
	/**
	 * Dependent variable description rectangles, one per set, device units.
	 */
	private ArrayList<Rectangle> arcDescsY = new ArrayList<>();
	
	
	
	/**
	 * Returns false when a message was drawn instead of a plot, except for the log-scale message,
	 * which returns true; the clip is restored in the finally block on every path.
	 */
	public boolean render() {
		Shape oldClip = g.getClip();
		g.clip(rcBounds.toAwt());
		try {
			// A log X axis cannot include zero or negatives, so an independent range starting
			// below Eps is refused.
			if(spec.isLogX() && spec.getCustomRange(spec.getIndependents().get(0)).getFrom() < Eps) {
				renderMessage("Cannot display independent axis in log scale");
				return true;
			}
			if(spec.getDependents().size() == 0) {
				renderMessage("Please select variables to plot");
				return false;
			}
			// At least two points in the first vector are needed to draw anything.
			if(spec.getPlot().getVectors().isEmpty() || spec.getPlot().getVectors().get(0).getPoints().length < 2) {
				renderMessage("There is nothing to plot");
				return false;
			}
			boolean r;
			if(spec.isMultipleY())
				r = renderMultipleLayout();
			else 
				r = renderSingleLayout();
			if(r) 
				return true;
			else {
				renderMessage("Display area is too small to render plot");
				return false;
			}
		} finally {
			g.setClip(oldClip);
		}
	}

	/**
	 * Layout runs bottom-up: legend rows at the bottom, then the X description row, the X axis,
	 * and an X multiplier row overlapping the axis top; the plot area fills from top+2h down to
	 * h/2 above the X axis.
	 */
	private boolean renderSingleLayout() {
		int indep = spec.getIndependents().get(0);
		int s = spec.getDependents().size();		
		int atline = 0, rows = 0;

		DoubleRange indeprange = spec.getIndependentRange();
		boolean lognumbers = isLogNumbers(indeprange);
		
		rcTitle = new Rectangle(rcBounds.getLeft(), rcBounds.getTop(), rcBounds.getWidth(), h);			
		Rectangle rcDescsY = new Rectangle(
				rcBounds.getLeft() + 2*h, rcBounds.getTop(), 
				rcBounds.getWidth() - 4*h, rcBounds.getHeight());		
		double rcDescsYbottom = rcBounds.getBottom() - h/2;
		double rcDescsYtop;
		double wd = 0;
		if(spec.isShowDepsDescs()) {
			wd = getMaxDescYWidth();
			// Legend entries per row; e.g. width 400 and entry width 120 give 3, and 7 sets then
			// need (7+2)/3 = 3 rows.
			atline = (int)(rcDescsY.getWidth()/wd);
			if(atline == 0)
				atline = 1;
			rows = (s + atline - 1) / atline;
			rcDescsYtop = rcDescsYbottom - rows*h;
		} else 
			rcDescsYtop = rcDescsYbottom;
		rcDescsY = new Rectangle(rcDescsY.getLeft(), rcDescsYtop, rcDescsY.getWidth(), rcDescsYbottom - rcDescsYtop);
		rcDescX = new Rectangle(0, rcDescsY.getTop() - 3*h/2, 0, h);
		// Axis rows holding log-style numbers are given 2h instead of 1.5h.
		double axisXHeight = lognumbers ? 2*h : 3*h/2;
		rcAxisX = new Rectangle(0, rcDescX.getTop() - axisXHeight, 0, axisXHeight);
		rcMultX = new Rectangle(rcBounds.getLeft(), rcAxisX.getTop() - h, rcBounds.getWidth(), 3*h/2);
		Rectangle rcSets = new Rectangle(0, rcBounds.getTop(), 0, rcDescX.getBottom() - rcBounds.getTop());
		double rcPlotsTop = rcBounds.getTop() + 2*h;
		Rectangle rcPlots = new Rectangle(0, rcPlotsTop, 0, rcAxisX.getTop() - h/2 - rcPlotsTop);
		// E.g. plot height 150 and h 10 give 150/15 = 10 grid intervals, capped at GridMax.
		int gmax = (int)Math.min(rcPlots.getHeight()/(h*MinSpacing), GridMax);
		if(gmax < GridMin)
			return false;
		if(!optimizeYRanges(gmax))
			return false;
		double w, wFirst;
		// Width of the first Y column: its widest label plus 3h/4 for the tick, or the width of
		// its multiplier if that is wider.
		wFirst = w = Math.max(getAxisWidth(rangesY.get(0)) + 3*h/4, getExponentWidth(rangesY.get(0).getNFrom()));
		// With separate Y axes, all columns after the first share one width, the maximum over sets
		// 1 onward.
		if(!spec.isCommonY() && s > 1) 
			w = Math.max(getMaxAxisWidth(1) + 3*h/4, getMaxExponentWidth(rangesY, 1));
		double wsum;
		if(spec.isCommonY()) 
			wsum = wFirst;
		else
			wsum = wFirst + w*(s-1);
		// With a common Y axis only one column is reserved; otherwise the columns sit side by
		// side, and the X axis starts h/2 right of them.
		rcSets = new Rectangle(rcBounds.getLeft(), rcSets.getTop(), wsum, rcSets.getHeight());
		double rcAxisXLeft = rcSets.getRight() + h/2;
		rcAxisX = new Rectangle(rcAxisXLeft, rcAxisX.getTop(), rcBounds.getRight() - rcAxisXLeft, rcAxisX.getHeight());
		// May shrink the X axis from the right to leave room for the multiplier and the overhang
		// of the last label.
		if(!calculateAxisXLayout(indeprange, spec.isLogX(), lognumbers))
			return false;
		// Title, X description and plot area are aligned to the final X axis width.
		rcTitle = new Rectangle(rcAxisX.getLeft(), rcTitle.getTop(), rcAxisX.getWidth(), rcTitle.getHeight());
		rcDescX = new Rectangle(rcAxisX.getLeft(), rcDescX.getTop(), rcAxisX.getWidth(), rcDescX.getHeight());
		rcPlots = new Rectangle(rcAxisX.getLeft(), rcPlots.getTop(), rcAxisX.getWidth(), rcPlots.getHeight());
		// Column offsets are wFirst + w*(i-1) for i >= 1; e.g. the third set starts at wFirst + w.
		// With a common Y axis every set gets the same rectangles, and every set shares rcPlots.
		for(int i=0;i<s;i++) {
			double ww = (i == 0) ? wFirst:w;
			Rectangle mult;
			if(spec.isCommonY())
				mult = new Rectangle(rcSets.getLeft(), rcSets.getTop(), ww, 3*h/2);
			else
				mult = new Rectangle(rcSets.getLeft() + ((i==0) ? 0 : (wFirst + w*(i-1))), rcSets.getTop(), ww, 3*h/2);
			Rectangle axis = new Rectangle(mult.getLeft(), rcPlots.getTop(), mult.getWidth(), rcPlots.getHeight());
			Rectangle count = new Rectangle(mult.getLeft(), rcDescX.getTop(), mult.getWidth(), rcDescX.getHeight());
			arcMultsY.add(mult);
			arcAxesY.add(axis);
			arcCountsY.add(count);
			arcPlots.add(rcPlots);
		}
		g.setColor(getColor("title"));
		if(spec.isShowTitle())
			renderTitle(rcTitle, spec.getPlot().getTitle());
		g.setColor(getColor("text"));
		// With a common Y axis only the first set's axis and multiplier are drawn, since all sets
		// share that range.
		if(spec.isCommonY()) {
			renderAxisMult(arcMultsY.get(0), rangesY.get(0).getNFrom());
			renderAxis(arcAxesY.get(0), rangesY.get(0), false);
		} else {
			for(int i=0;i<s;i++) {
				renderAxisMult(arcMultsY.get(i), rangesY.get(i).getNFrom());
				renderAxis(arcAxesY.get(i), rangesY.get(i), false);
				if(spec.isShowDepsDescs())
					renderAxisCount(arcCountsY.get(i), i, spec.getDependents().get(i));
			}
		}
		// When legends are hidden, EMPTY placeholders keep arcDescsY indexed by set.
		if(spec.isShowDepsDescs()) 
			renderYDescs(rcDescsY, wd, atline, rows);
		else
			for(int i=0;i<s;i++)
				arcDescsY.add(Rectangle.EMPTY);				
		renderAxis(rcAxisX, rangeX, true);
		renderAxisMult(rcMultX, rangeX.getNFrom());
		renderTitle(rcDescX, spec.getPlot().getVectors().get(indep).getName());
		// Grid and frame are drawn once, with the first set's Y range, before the curves so the
		// curves paint over them.
		renderPlotFrame(arcPlots.get(0), rangeX, rangesY.get(0));
		for(int i=0;i<s;i++) {
			int d = spec.getDependents().get(i);
			renderPlot(arcPlots.get(i), spec.isDiscreteX(), d, rangeX, rangesY.get(i), 
					spec.getIndependentVector(d), spec.getVector(d), i);
		}
		return true;		
	}

	private boolean isLogNumbers(DoubleRange indeprange) {
		// True when a log X range spans at least a factor of ten; e.g. 1..10 gives 10*(1+Eps) >
		// 10, so Eps keeps rounding from excluding exactly one decade.
		return spec.isLogX() && indeprange.getTo()/indeprange.getFrom()*(1 + Eps) > 10;
	}

	/**
	 * Draws the set number, e.g. "2)" for the second set, right-aligned in the count cell under
	 * that set's Y axis.
	 */
	private void renderAxisCount(Rectangle bounds, int i, int c) {
		String str = (i+1)+")";
		Rectangle r = getStringBounds(str);
		drawString(str, bounds.getRight() - r.getWidth(), bounds.getTop() + fm.getAscent());
	}

	/**
	 * The captured font is set again before each call, so the text uses it whatever other drawing
	 * last left on g.
	 */
	private void drawString(String str, double x, double y) {
		g.setFont(font);
		g.drawString(str, (float)x, (float)y);
	}

	/**
	 * Draws one curve with its marks, custom points and cursor crosshair; index is the dependent
	 * column and picks the style and custom points, while visibleIndex picks the spec color.
	 */
	private void renderPlot(Rectangle bounds, boolean discrete, int index, NiceRange rangex, NiceRange rangey, 
			IVector indepv, IVector depv, int visibleIndex) {
		Shape oldClip = g.getClip();
		String styleName = "curve"+(index+1);
		// Stroke width = h * curveLineWidth (default 0.1) * per-curve factor (default 1); e.g. h =
		// 12 gives 1.2 device units.
		float strokeWidth = (float)(h*(float)view.getStyleValue("curveLineWidth", context, Float.valueOf(0.1f))*
				(float)view.getStyleValue(styleName+"LineWidth", context, Float.valueOf(1f)));
		// The clip is widened by half the stroke, so curves running along the plot border are not
		// cut in half.
		g.clip(bounds.inflate(strokeWidth/2, strokeWidth/2).toAwt());
		g.setStroke(new BasicStroke(strokeWidth));
		g.setColor(getCurveColor(styleName, visibleIndex));
		// The stroke-control hint is saved here and restored after the custom points, so pure
		// stroking applies only to curves, marks and points.
		Object sc = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		Vector.draw(g, bounds, rangex, rangey, indepv, depv, discrete);
		g.setStroke(createStroke("mark"));
		if(spec.isShowMarks()) {
			Vector.drawPointMarks(g, bounds, rangex, rangey, 
					indepv, depv,
					view.getStyleValue(styleName+"Mark", context, PointMark.ex), 
					spec.getMarkOccurrence(), h);
		}
		// Custom points are drawn in two passes, a white fill and then a curve-colored outline of
		// radius h/5, so each point hides the curve under it.
		ArrayList<Point> points = spec.getCustomPoints().get(index);
		if(points != null) {
			g.setColor(Color.WHITE);
			double cr = h/5;
			for(Point p: points) {
				Point dp = NiceRange.logicalToDevice(bounds, rangex, rangey, p);
				g.fill(new Circle(dp, cr).toAwt());
			}
			g.setColor(getCurveColor(styleName, visibleIndex));
			for(Point p: points) {
				Point dp = NiceRange.logicalToDevice(bounds, rangex, rangey, p);
				g.draw(new Circle(dp, cr).toAwt());
			}
		}
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, sc);
		// The crosshair is drawn only in the call whose dependent index matches the cursor,
		// spanning the full plot rectangle in both directions.
		if(spec.getCursor() != null  && spec.getCursor().getDependentindex() == index) {
			g.setStroke(createStroke("frame"));
			g.setColor(getColor("frame"));
			Point p = NiceRange.logicalToDevice(bounds, rangex, rangey, new Point(spec.getCursor().getIndependent(), spec.getCursor().getDependent()));
			g.draw(new Line(p.getX(), bounds.getTop(), p.getX(), bounds.getBottom()).toAwt());
			g.draw(new Line(bounds.getLeft(), p.getY(), bounds.getRight(), p.getY()).toAwt());
		}
		g.setClip(oldClip);
	}

	/**
	 * An explicit spec color for the visible position wins; past the end of that list, the curve
	 * style color is used.
	 */
	private Color getCurveColor(String styleName, int index) {
		if(index >= 0 && index < spec.getColors().size())
			return spec.getColors().get(index);
		else
			return getColor(styleName);
	}

	private void renderPlotFrame(Rectangle rectangle, NiceRange rangex, NiceRange rangey) {
		// The grid is drawn before the frame so the frame stays on top.
		if(spec.isGrid())
			renderGrid(rectangle, rangex, rangey);
		g.setStroke(createStroke("frame"));
		g.setColor(getColor("frame"));
		g.draw(rectangle.toAwt());
		if(spec.isDiscreteX()) {
		}
	}

	/**
	 * Only interior lines are drawn, from the number after NFrom up to but not including NTo,
	 * since the frame covers both ends. The loops end only when next() reaches a NiceNumber equal
	 * to NTo. The line whose NiceNumber index is 0 gets the frame stroke and color instead of the
	 * grid ones.
	 */
	private void renderGrid(Rectangle rcPlot, NiceRange rangex, NiceRange rangey) {
		Stroke gridStroke = createStroke("grid");
		Stroke frameStroke = createStroke("frame");
		Color gridColor = getColor("grid");
		Color frameColor = getColor("frame");
		for(NiceNumber n = rangex.getNFrom().next(); !n.equals(rangex.getNTo()); n = n.next()) {
			double k = rangex.logicalToDevice(rcPlot, n.value(), true);
			g.setStroke((n.getIndex() == 0) ? frameStroke : gridStroke);
			g.setColor((n.getIndex() == 0) ? frameColor: gridColor);
			g.draw(new Line(k, rcPlot.getTop(), k, rcPlot.getBottom()).toAwt());
		}
		for(NiceNumber n = rangey.getNFrom().next(); !n.equals(rangey.getNTo()); n = n.next()) {
			double k = rangey.logicalToDevice(rcPlot, n.value(), false);
			g.setStroke((n.getIndex() == 0) ? frameStroke : gridStroke);
			g.setColor((n.getIndex() == 0) ? frameColor: gridColor);
			g.draw(new Line(rcPlot.getLeft(), k, rcPlot.getRight(), k).toAwt());
		}
	}

	/**
	 * Style widths are in font heights; e.g. 0.05 with h = 20 gives 1.0. A zero or missing width
	 * falls back to one device unit.
	 */
	private Stroke createStroke(String key) {
		float width = (float)view.getStyleValue(key+"LineWidth", context, Float.valueOf(0));
		return new BasicStroke(width != 0 ? (float)(width*h) : 1);
	}

	/**
	 * Render legend multi-set y description.
	 * @param rcDescY Rectangle to render into.
	 * @param i Set number, transitional (from 0)
	 * @param c Column number (from 0), including independent.
	 */
	private void renderDesc(Rectangle rcDescY, String title, int i, int c) {
		// The style comes from the dependent column number, while the color uses the visible set
		// position.
		String styleName = "curve"+(spec.getDependents().get(i) + 1);
		g.setColor(getCurveColor(styleName, i));
		double x;
		// Before the name there is either the curve's point mark, centred in the first h of width,
		// or a filled h-wide square inset by h/8. Either way the text starts 1.5h from the left.
		if(spec.isShowMarks()) {
			x = rcDescY.getLeft();
			view.getStyleValue(styleName+"Mark", context, PointMark.ex).draw(g, new Point(x+h/2, rcDescY.getTop() + rcDescY.getHeight()/2), h);
			x += 3*h/2;
		} else {
			Rectangle count = new Rectangle(rcDescY.getLeft(), rcDescY.getTop(), h, rcDescY.getHeight());
			g.fill(count.deflate(h/8, h/8).toAwt());
			x = count.getRight() + h/2;
		}
		g.setColor(getColor("title"));
		drawString(title, x, rcDescY.getTop() + fm.getAscent());			
	}

	/**
	 * Legend entries fill row-major; e.g. with 3 per row, set 4 (i = 4) lands at column 1, row 1.
	 */
	private void renderYDescs(Rectangle rcDescsY, double width, int atline, int rows) {
		int s = spec.getDependents().size();
		int x = 0, y = 0;
		// Shadows the field h: here it is the legend row height, the block height divided by the
		// row count.
		double h = rcDescsY.getHeight()/rows;
		Rectangle bx = new Rectangle(rcDescsY.getLeft(), rcDescsY.getTop(), width, h);
		for(int i=0;i<s;i++) {
			int d = spec.getDependents().get(i);
			Rectangle b = bx.move(new Point(x*width, y*h));
			arcDescsY.add(b);
			renderDesc(b, spec.getVector(d).getName(), i, d);
			if(++x >= atline) {
				x = 0;
				++y;
			}
		}
	}

	/**
	 * The axis line is the top edge of a horizontal axis or the right edge of a vertical one.
	 * Ticks of length h/2 mark every nice number from NFrom to NTo inclusive. X labels are centred
	 * under their ticks, and Y labels are right-aligned h/2 left of theirs.
	 */
	private void renderAxis(Rectangle rcAxis, NiceRange range, boolean horiz) {
		g.setStroke(createStroke("axis"));
		g.setColor(getColor("axis"));
		if(horiz)
			g.draw(rcAxis.getTopEdge().toAwt());
		else
			g.draw(rcAxis.getRightEdge().toAwt());
		for(NiceNumber n = range.getNFrom(); n.getIndex() <= range.getNTo().getIndex(); n = n.next()) {
			double x = n.value(), p = range.logicalToDevice(rcAxis, x, horiz);
			Size size = getExtent(n);
			if(horiz) {
				renderNiceNumber(n, new Point(p - size.getWidth()/2, rcAxis.getTop() + h/2));
				g.draw(new Line(p, rcAxis.getTop(), p, rcAxis.getTop()+h/2).toAwt());
			} else { 
				renderNiceNumber(n, new Point(rcAxis.getRight() - size.getWidth() - h/2, p - h/2));
				g.draw(new Line(rcAxis.getRight(), p, rcAxis.getRight()-h/2, p).toAwt());
			}
		}
	}

	private Size getExtent(NiceNumber n) {
		return getNiceNumberView(n).getSize();
	}	

	/**
	 * Label view cache keyed by NiceNumber, so equal numbers share one measured view across axes
	 * and widths.
	 */
	private Hashtable<NiceNumber, InlineMathView> niceNumbers = new Hashtable<>();

	/**
	 * Builds a math view from the number's markup wrapped in a math element, gives it the plot
	 * view as style parent, and measures it once at the origin before caching. Checked failures
	 * are rethrown wrapped.
	 */
	private InlineMathView getNiceNumberView(NiceNumber n) {
		InlineMathView mathView = niceNumbers.get(n);
		if(mathView == null) {
			InlineMath math = (InlineMath) ContentElement.fromMarkup("<math>"+n.toMarkup()+"</math>");
			try {
				mathView = (InlineMathView) Document.createView(null, math, styles);
				mathView.setStyleParent(view);
			} catch (Exception e) {
				throw Exceptions.wrap(e);
			}
			mathView.setLocation(Point.ZERO);
			mathView.measure(context);
			niceNumbers.put(n, mathView);
		}
		return mathView;
	}

	

	private void renderNiceNumber(NiceNumber n, Point p) {
		getNiceNumberView(n).draw(p, context);
	}

	/**
	 * Draws the 10^exponent multiplier in the bottom-right corner of bounds; nothing is drawn when
	 * getExponent returns null.
	 */
	private void renderAxisMult(Rectangle bounds, NiceNumber n) {
		NiceNumber mult = getExponent(n);
		if(mult != null) {
			InlineMathView view = getNiceNumberView(mult);
			view.draw(new Point(bounds.getRight()-view.getSize().getWidth(), bounds.getBottom()-view.getSize().getHeight()), context);
		}
	}

	/**
	 * Null for log numbers and for exponent 0; otherwise a power-of-ten NiceNumber built from the
	 * same exponent.
	 */
	private NiceNumber getExponent(NiceNumber n) {
		if(n.isLog() || n.getExponent() == 0)
			return null;
		else
			return new NiceNumber(10, n.getExponent(), true);
	}

	/**
	 * Centred horizontally; vertically an h-high text line is centred in the rectangle and placed
	 * on the baseline via the ascent.
	 */
	private void renderTitle(Rectangle rcTitle, String title) {
		Size s = getStringBounds(title).getSize() ;
		drawString(title, rcTitle.getLeft() + (rcTitle.getWidth() - s.getWidth())/2, 
				rcTitle.getTop() + (rcTitle.getHeight() - h)/2 + fm.getAscent());
	}

	
	private Color getColor(String key) {
		return ViewElement.getStyleValue(view, key+"Color", context, Color.BLACK);
	}

	/**
	 * Fixed-point search. The outer loop reserves right-side width for the multiplier. The inner
	 * loop guesses a label width, fits as many intervals as labels of that width allow, picks a
	 * range, measures its real widest label, and repeats while the labels grew. E.g. axis 300 with
	 * a first guess of 11 allows 27, capped at 10; labels 35 wide then allow 8.
	 */
	private boolean calculateAxisXLayout(DoubleRange rangex, boolean lg, boolean lognumbers) {
		double ewm, rwm = 0;
		do {
			ewm = rwm;
			rcMultX = new Rectangle(rcMultX.getRight() - ewm, rcMultX.getTop(), ewm, rcMultX.getHeight());
			rcAxisX = rcAxisX.setRight(rcMultX.getLeft());
			double ewx, rwx = getStringBounds("1").getWidth() + h/2;
			do {
				ewx = rwx;
				int gmax = (int)(rcAxisX.getWidth()/ewx);
				if(gmax < GridMin)
					return false;
				rangeX = optimizeXRange(rangex, lg, lognumbers, Math.min(GridMax, gmax));
				rwx = getAxisWidth(rangeX) + h/2;
			} while(rwx > ewx);
			rwm = getExponentWidth(rangeX.getNFrom()) + h/4;
			// The last label is centred on the axis end and overhangs it by half its width, so the
			// reserve is at least that half plus h/4.
			double lastn = getExtent(rangeX.getNTo()).getWidth()/2 + h/4;
			if(rwm < lastn)
				rwm = lastn;
		} while(rwm > ewm);
		return true;
	}

	/**
	 * The nice range's log mode follows lognumbers.
	 */
	private NiceRange optimizeXRange(DoubleRange rangex, boolean lg, boolean lognumbers, int gmax) {
		return normalizeRange(rangex.fixSingularRange(), lognumbers, gmax);
	}

	/**
	 * Maximum multiplier width over ranges from start onward; 0 when none.
	 */
	private double getMaxExponentWidth(ArrayList<NiceRange> ranges, int start) {
		double m = 0;
		int s = ranges.size();
		for(int i=start;i<s;i++) {
			double w = getExponentWidth(ranges.get(i).getNFrom());
			if(m < w)
				m = w;
		}
		return m;
	}

	/**
	 * Widest Y label over sets from start onward; start 1 skips the first set, whose column is
	 * sized separately.
	 */
	private double getMaxAxisWidth(int start) {
		double m = 0;
		for(int i=start;i<rangesY.size();i++) {
			NiceRange range = rangesY.get(i);
			double w = getAxisWidth(range);
			if(m < w)
				m = w;
		}
		return m;
	}

	private double getExponentWidth(NiceNumber n) {
		NiceNumber exp = getExponent(n);
		return exp != null ? getNiceNumberView(exp).getSize().getWidth() : 0;
	}

	/**
	 * Widest label over the inclusive index range NFrom..NTo.
	 */
	private double getAxisWidth(NiceRange range) {
		double m = 0;
		for(NiceNumber n = range.getNFrom(); n.getIndex() <= range.getNTo().getIndex(); n = n.next()) {
			double w = getExtent(n).getWidth();
			if(m < w)
				m = w;
		}
		return m;
	}

	/**
	 * Three strategies. With a common Y axis in single layout, the union of all ranges, plus zero
	 * if asked, becomes one range shared by every set. In multiple layout, or without grid, zero
	 * offset or discrete X, each range is fitted alone. Otherwise the ranges must share grid
	 * lines. Returns false only when the zero-aligned search finds no fit.
	 */
	boolean optimizeYRanges(int gmax) {
		int s = spec.getDependents().size();
		DoubleRange r = DoubleRange.EMPTY;
		if(!spec.isMultipleY() && spec.isCommonY()) {
			for(int i=0;i<s;i++)
				r = r.adjust(spec.getCustomRange(spec.getDependents().get(i)));
			if(spec.isZeroOffsetY())
				r = r.adjust(0);
			r = r.fixSingularRange();
			NiceRange nice = normalizeRange(r, false, gmax);
			for(int i=0;i<s;i++)
				rangesY.add(nice);
		} else {
			ArrayList<DoubleRange> ranges = new ArrayList<DoubleRange>();
			for(int i=0;i<s;i++) {
				r = spec.getCustomRange(spec.getDependents().get(i));
				// With zero offset or discrete X, each range is extended to include zero.
				if(spec.isZeroOffsetY() || spec.isDiscreteX())
					r = r.adjust(0);
				r = r.fixSingularRange();
				ranges.add(r);
			}
			// && binds tighter than ||, so independent fitting applies in multiple layout, or when
			// none of grid, zero offset or discrete X is set.
			if(spec.isMultipleY() || !spec.isGrid() && !spec.isZeroOffsetY() && !spec.isDiscreteX()) 
				for(DoubleRange range: ranges)
					rangesY.add(normalizeRange(range, false, gmax));
			else {
				if(spec.isZeroOffsetY() || spec.isDiscreteX())
					return normalizeRangesWithZeroOffset(ranges, gmax);
				else
					normalizeRanges(ranges, gmax);
			}
		}
		return true;
	}

	/**
	 * All sets get the same interval count, chosen by the best summed efficiency, so their grid
	 * lines coincide in the shared plot.
	 */
	private void normalizeRanges(ArrayList<DoubleRange> ranges, int gmax) {
		/* Try as many grid steps as possible, choose the best average efficiency */
		int bi = 0;
		double best = 0;
		for(int i=GridMin;i<=gmax;i++) {
			double e = 0;
			for(DoubleRange range: ranges) {
				double s = getGridStep(range, i, false);
				e += getEfficiency(range, s, i);
			}
			if(e*(1+Eps) >= best) {
				best = e;
				bi = i;
			}
		}
		for(DoubleRange range: ranges) {
			double s = getGridStep(range, bi, false);
			NiceNumber nFrom = NiceNumber.getLowerNiceNumber(range.getFrom(), s, false);
			NiceNumber nTo = NiceNumber.getUpperNiceNumber(range.getTo(), s, false);
			// Each range is padded to exactly bi intervals, with the extra split below then above;
			// e.g. bi = 5 and 2 used give 1 below and 2 above.
			long r = nTo.getIndex() - nFrom.getIndex();
			long d1 = (bi - r)/2;
			long d2 = bi - r - d1;
			nFrom = new NiceNumber(s, nFrom.getIndex() - d1, false);
			nTo = new NiceNumber(s, nTo.getIndex() + d2, false);
			rangesY.add(new NiceRange(nFrom, nTo));		
		}
	}

	/**
	 * Tries every interval count i and every zero position j from 0 to i; each set's NiceRange
	 * then runs from index -bj to bi-bj, so zero falls on the same grid line in all sets.
	 */
	private boolean normalizeRangesWithZeroOffset(ArrayList<DoubleRange> ranges, int gmax) {
		/* Try as many grid position as possible, choose the best average efficiency */
		int bi = 0, bj = 0;
		double best = 0;
		for(int i=GridMin;i<=gmax;i++) {
			for(int j=0;j<=i;j++) {
				double e = 0;
				boolean singular = false;
				for(DoubleRange range: ranges) {
					double s = getGridStepLin(range, i, j);
					// Any range that cannot place zero at this position rules the whole
					// combination out, so its partial sum is never compared.
					if(Double.isNaN(s)) {
						singular = true;
						continue;
					}
					e += getEfficiency(range, s, i);
				}
				if(!singular && e*(1+Eps) >= best) {
					best = e;
					bi = i;
					bj = j;
				}
			}
		}
		// No valid combination was found.
		if(best == 0)
			return false;
		for(DoubleRange range: ranges) {
			double s = getGridStepLin(range, bi, bj);
			rangesY.add(new NiceRange(new NiceNumber(s, -bj, false), new NiceNumber(s, bi-bj, false)));		
		}
		return true;
	}

	/**
	 * Picks a 1-2-5 grid step for the given number of intervals, taking the next coarser step
	 * if the rounded range would need more intervals than given.
	 */
	private static double getGridStepLin(DoubleRange range, int count) {
		double r = range.getTo() - range.getFrom();
		assert(r > 0);
		// E.g. span 7 over 5 intervals gives a raw step of 1.4, mantissa 1.4, rounded up to 2, so
		// the step is 2.
		double s = r/count;
		int e = MathUtils.floor(Math.log10(s));
		double e10 = Math.pow(10, e);
		double n = s/e10;
		// Tolerances scale with the threshold, so a mantissa a rounding error above 2 or 5 is not
		// bumped; above 5 the step becomes 1 of the next decade.
		if(n > 5 + Eps*5) {
			n = 1; ++e;
			e10 = Math.pow(10, e);
		} else if(n > 2 + Eps*2)
			n = 5;
		else if(n > 1 + Eps)
			n = 2;
		else 
			n = 1;
		s = n*e10;
		NiceNumber l = NiceNumber.getLowerNiceNumber(range.getFrom(), s, false);
		NiceNumber u = NiceNumber.getUpperNiceNumber(range.getTo(), s, false);
		// If rounding the ends outward to multiples of the step needs more than count intervals,
		// the step moves to the next of 1, 2, 5, 10.
		if(u.getIndex() - l.getIndex() > count) {
			if(n == 1)
				n = 2;
			else if(n == 2)
				n = 5;
			else {
				n = 1;
				++e;
				e10 = Math.pow(10, e);
				
			}
		}
		return n*e10;
	}

	private static double getGridStepLog(DoubleRange range, int count) {
		double r = range.getTo()/range.getFrom();
		assert(r > 0);
		// Per-interval ratio; below 2 the step is 2, otherwise 10^ceil(log10). E.g. ratio 1000
		// over 3 intervals gives 10, and over 2 intervals 31.6 rounds up to 100.
		double n, e, e10, s = Math.pow(r, 1./count);
		if(s < 2) {
			n = 2; e = 0;
		} else {
			n = 1; e = MathUtils.ceil(Math.log10(s));
		}
		e10 = Math.pow(10, e);
		s = n*e10;
		NiceNumber l = NiceNumber.getLowerNiceNumber(range.getFrom(), s, true);
		NiceNumber u = NiceNumber.getUpperNiceNumber(range.getTo(), s, true);
		// Too many intervals: a step of 2 becomes 10, and 10^e becomes 10^(e+1).
		if(u.getIndex() - l.getIndex() > count) {
			if(n == 2)
				n = 1;
			++e;
			e10 = Math.pow(10, e);
		}
		return n*e10;
	}

	/**
	 * Calculates grid step for given number of intervals and {@code zeropos} number of intervals below zero.
	 * @param zeropos Position of zero in count intervals, counted from the lower end.
	 */
	private double getGridStepLin(DoubleRange range, int count, int zeropos) {
		// The step must cover |from| over zeropos intervals below zero and to over cmz intervals
		// above it; the larger of the two fits both. E.g. -3..7 with 5 intervals and zero at 2
		// needs at least 1.5 below and 7/3 above.
		int cmz = count - zeropos;
		double s1;
		// Zero at an end is only possible when that end is exactly zero; NaN marks the position as
		// impossible.
		if(zeropos == 0) {
			if(range.getFrom() != 0)
				return Double.NaN;
			else
				s1 = 0;
		} else
			s1 = NiceNumber.getUpperNiceBase(-range.getFrom()/zeropos);
		double s2;
		if(cmz == 0) {
			if(range.getTo() != 0)
				return Double.NaN;
			else
				s2 = 0;
		} else
			s2 = NiceNumber.getUpperNiceBase(range.getTo()/cmz);
		return Math.max(s1, s2);
	}

	/**
	 * Returns the range rounded outward to the chosen step. An inverted log range is fitted
	 * linearly.
	 */
	private NiceRange normalizeRange(DoubleRange range, boolean lg, int gmax) {
		/* If log range is inverted, reset log mode */
		if(lg && range.getTo()/range.getFrom() < 1)
			lg = false;
		/* Try as many grid steps as possible, choose the best efficiency */
		int bi = 0;
		double best = 0;
		for(int i=GridMin;i<=gmax;i++) {
			double s = getGridStep(range, i, lg);
			double e = getEfficiency(range, s, i);
			if(e*(1+Eps) >= best) {
				best = e;
				bi = i;
			}
		}
		double s = getGridStep(range, bi, lg);
		NiceNumber nFrom = NiceNumber.getLowerNiceNumber(range.getFrom(), s, lg);
		NiceNumber nTo = NiceNumber.getUpperNiceNumber(range.getTo(), s, lg);
		return new NiceRange(nFrom, nTo);		
	}

	/**
	 * Data span over grid span; 1 means the grid fits exactly, e.g. span 7 with step 2 over 4
	 * intervals gives 0.875.
	 */
	private double getEfficiency(DoubleRange range, double base, int count) {
		return (range.getTo() - range.getFrom())/(base*count);
	}

	private static double getGridStep(DoubleRange range, int count, boolean lg) {
		return lg ? getGridStepLog(range, count) : getGridStepLin(range, count);
	}

	/**
	 * Widest legend entry: the longest dependent name plus 2h, covering the 1.5h swatch area and
	 * h/2 of padding.
	 */
	private double getMaxDescYWidth() {
		double m = 0;
		int s =  spec.getDependents().size();
		for(int i=0;i<s;i++) {
			double w = getStringBounds(spec.getVector(spec.getDependents().get(i)).getName()).getWidth();
			w += 2*h;
			if(m < w)
				m = w;
		}
		return m;
	}

	/**
	 * The font is set first so the bounds are measured against the same font drawString uses.
	 */
	private Rectangle getStringBounds(String text) {
		g.setFont(font);
		return new Rectangle(fm.getStringBounds(text, g));
	}

	/**
	 * Each set gets a horizontal band of height hp/s. Inside the band are a 1.5h multiplier row at
	 * the top and the Y axis and plot from 2h down to the band's bottom, 5h/2 shorter than the
	 * band. All Y columns share one width.
	 */
	private boolean renderMultipleLayout() {
		int indep = spec.getIndependents().get(0);
		int s = spec.getDependents().size();		
		DoubleRange indeprange = spec.getIndependentRange();
		boolean lognumbers = isLogNumbers(indeprange);
		
		rcTitle = new Rectangle(rcBounds.getLeft(), rcBounds.getTop(), rcBounds.getWidth(), spec.isShowTitle() ? h : 0);			
		rcDescX = new Rectangle(0, rcBounds.getBottom() - 3*h/2, 0, h);
		double axisXHeight = lognumbers ? 2*h : 3*h/2;
		rcAxisX = new Rectangle(0, rcDescX.getTop() - axisXHeight, 0, axisXHeight);
		rcMultX = new Rectangle(rcBounds.getLeft(), rcAxisX.getTop() - h, rcBounds.getWidth(), 3*h/2);
		Rectangle rcSets = new Rectangle(0, rcTitle.getBottom(), 0, rcAxisX.getTop() - rcTitle.getBottom());
		double hp = rcSets.getHeight();
		// E.g. hp 300, 3 sets, h 10: 100 - 25 = 75, so 75/15 = 5 grid intervals.
		double yh = (hp/s) - 5*h/2;
		int gmax = (int)Math.min(yh/(h*MinSpacing), GridMax);
		if(gmax < GridMin)
			return false;
		if(!optimizeYRanges(gmax))		
			return false;
		/* Y multipliers */
		double w = Math.max(getMaxExponentWidth(rangesY, 0), getMaxAxisWidth(0) + 3*h/4) + 1;
		/* Adjust AxisX */
		rcAxisX = rcAxisX.setRight(rcBounds.getRight());
		rcAxisX = rcAxisX.setLeft(rcBounds.getLeft() + w + h/2);
		if(!calculateAxisXLayout(indeprange, spec.isLogX(), lognumbers))
			return false;
		rcDescX = new Rectangle(rcAxisX.getLeft(), rcDescX.getTop(), rcAxisX.getWidth(), rcDescX.getHeight());
		rcSets = new Rectangle(rcBounds.getLeft(), rcSets.getTop(), rcAxisX.getRight() - rcBounds.getLeft(), rcSets.getHeight());
		for(int i=0;i<s;i++) {
			Rectangle rcSet = new Rectangle(rcSets.getLeft(), rcSets.getTop() + hp*i/s, rcSets.getWidth(), hp/s);
			Rectangle rcMultY = new Rectangle(rcSet.getLeft(), rcSet.getTop(), w, 3*h/2);
			Rectangle rcAxisY = new Rectangle(rcMultY.getLeft(), rcSet.getTop() + 2*h, rcMultY.getWidth(), rcSet.getHeight() - 5*h/2);
			Rectangle rcPlot = new Rectangle(rcMultY.getRight() + h/2, rcAxisY.getTop(), 0, rcAxisY.getHeight()).setRight(rcSet.getRight());
			Rectangle rcDescY = null;
			if(spec.isShowDepsDescs())
				rcDescY = new Rectangle(rcPlot.getLeft(), rcSet.getTop() + h/2, rcPlot.getWidth(), 0).setBottom(rcMultY.getBottom());
			arcPlots.add(rcPlot);
			arcAxesY.add(rcAxisY);
			arcMultsY.add(rcMultY);
			// arcDescsY is filled only when legends are shown, and the later read at the same
			// index is guarded by that flag.
			if(rcDescY != null)
				arcDescsY.add(rcDescY);
		}
		/* Render */
		g.setColor(getColor("title"));
		if(spec.isShowTitle())
			renderTitle(rcTitle, spec.getPlot().getTitle());
		g.setColor(getColor("text"));
		renderAxis(rcAxisX, rangeX, true);			
		renderAxisMult(rcMultX, rangeX.getNFrom());
		if(rcDescX != null)
			renderTitle(rcDescX, spec.getPlot().getVectors().get(indep).getName());
		for(int i=0;i<s;i++) {
			int d = spec.getDependents().get(i);
			renderAxis(arcAxesY.get(i), rangesY.get(i), false);
			renderAxisMult(arcMultsY.get(i), rangesY.get(i).getNFrom());
			if(spec.isShowDepsDescs())
				renderDesc(arcDescsY.get(i), spec.getVector(d).getName(), i, d);
			renderPlotFrame(arcPlots.get(i), rangeX, rangesY.get(i));
			renderPlot(arcPlots.get(i), spec.isDiscreteX(), d, rangeX, rangesY.get(i), 
					spec.getIndependentVector(d), spec.getVector(d), i);
		}
		return true;
	}
	
	
	/**
	 * Centres the message both ways within the whole bounds.
	 */
	private void renderMessage(String message) {
		Rectangle r = getStringBounds(message);
		drawString(message, rcBounds.getLeft() + (rcBounds.getWidth() - r.getWidth())/2, 
				rcBounds.getTop() + (rcBounds.getHeight() - r.getHeight())/2 + fm.getAscent());
	}


	
}
