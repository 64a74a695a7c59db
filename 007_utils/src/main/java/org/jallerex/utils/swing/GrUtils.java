/*
 * Static Java2D helpers for several jobs: building GeneralPath segments from points, approximating
 * arcs and circles with cubic Béziers, and drawing connectors with arrowheads or end circles. When
 * a head is drawn, the connector is trimmed first so its line does not run through the head. The
 * class also splits and reverses paths, waits for images, scales strokes, composes icons and
 * stacks text lines. saveShape writes a shape as start/line/bezier/close child elements, and
 * ShapeXmlHandler or StrokedShapeXmlHandler turn those same tags back into path segments, so the
 * tag and attribute names on both sides must stay in step.
 */
package org.jallerex.utils.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jallerex.utils.awt.ArrowStyle;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.CanonicalConnector;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class GrUtils {

	/**
	 * Pairs a path with the stroke width it is meant to be drawn with; StrokedShapeXmlHandler
	 * keeps one entry per run of equal widths.
	 */
	public static class StrokedPath {
		private GeneralPath path;
		private float width;
		public StrokedPath(float width) {
			path = new GeneralPath();
			this.width = width;
		}
		public GeneralPath getPath() {
			return path;
		}
		public float getWidth() {
			return width;
		}
	}


	/**
	 * Each child element appends exactly one segment to path, in document order. A missing
	 * coordinate attribute makes Float.parseFloat throw, and an unknown tag raises unexpectedTag.
	 */
	public static class ShapeXmlHandler extends ElementHandlerAdapter {
		protected GeneralPath path;
		public ShapeXmlHandler() {
			path = new GeneralPath();
		}
		/**
		 * The given path is used directly, so parsed segments append to the caller's path after
		 * anything already in it.
		 */
		public ShapeXmlHandler(GeneralPath path) {
			this.path = path;
		}
		public @Override IElementHandler startChildElement(String tagName, Attributes attributes) {
			if ("start".equals(tagName)) {
				path.moveTo(Float.parseFloat(attributes.getValue("x")),
						Float.parseFloat(attributes.getValue("y")));
			} else if ("line".equals(tagName)) {
				path.lineTo(Float.parseFloat(attributes.getValue("x")),
						Float.parseFloat(attributes.getValue("y")));
			} else if ("bezier".equals(tagName)) {
				path.curveTo(
						Float.parseFloat(attributes.getValue("x1")),
						Float.parseFloat(attributes.getValue("y1")),
						Float.parseFloat(attributes.getValue("x2")),
						Float.parseFloat(attributes.getValue("y2")),
						Float.parseFloat(attributes.getValue("x3")),
						Float.parseFloat(attributes.getValue("y3")));
			} else if ("close".equals(tagName)) {
				path.closePath();
			} else {
				throw unexpectedTag(tagName);
			}
			return NOP;
		}
	}

	public static class StrokedShapeXmlHandler extends ElementHandlerAdapter {
		protected StrokedPath[] path;
		private float width;
		/**
		 * path may be null or an array left by an earlier handler; width is fixed for this
		 * handler's lifetime.
		 */
		public StrokedShapeXmlHandler(StrokedPath[] path, float width) {
			this.path = path;
			this.width = width;
		}
		/**
		 * The field is reassigned whenever a new entry is added, so the parsed result must be read
		 * here rather than from the array passed to the constructor.
		 */
		public StrokedPath[] getPath() {
			return path;
		}
		public @Override IElementHandler startChildElement(String tagName, Attributes attributes) {
			if ("start".equals(tagName)) {
				// A new StrokedPath is added when the array is null or its last entry's width
				// differs; otherwise the move goes into the last entry.
				if (path == null || path[path.length - 1].width != width)
					path = ArrayUtils.addValue(path, new StrokedPath(width));
				path[path.length - 1].path.moveTo(Float.parseFloat(attributes.getValue("x")),
						Float.parseFloat(attributes.getValue("y")));
			} else if ("line".equals(tagName)) {
				// line, bezier and close write into the last entry, so a start element must come
				// before them.
				path[path.length - 1].path.lineTo(Float.parseFloat(attributes.getValue("x")),
						Float.parseFloat(attributes.getValue("y")));
			} else if ("bezier".equals(tagName)) {
				path[path.length - 1].path.curveTo(
						Float.parseFloat(attributes.getValue("x1")),
						Float.parseFloat(attributes.getValue("y1")),
						Float.parseFloat(attributes.getValue("x2")),
						Float.parseFloat(attributes.getValue("y2")),
						Float.parseFloat(attributes.getValue("x3")),
						Float.parseFloat(attributes.getValue("y3")));
			} else if ("close".equals(tagName)) {
				path[path.length - 1].path.closePath();
			} else {
				throw unexpectedTag(tagName);
			}
			return NOP;
		}
	}

	public static void pathMoveTo(GeneralPath path, Point p) {
		// Integer AWT points pass straight through as floats.
		path.moveTo((float) p.x, (float) p.y);
	}

	public static void pathMoveTo(GeneralPath path, org.jallerex.utils.geom.geom2d.Point p) {
		// geom2d points are rounded to whole pixels before the move, so fractional coordinates are
		// lost.
		Point pi = p.toAwtRound();
		path.moveTo((float) pi.x, (float) pi.y);
	}


	public static void pathLineTo(GeneralPath path, Point p) {
		path.lineTo((float) p.x, (float) p.y);
	}

	public static void pathLineTo(GeneralPath path, org.jallerex.utils.geom.geom2d.Point p) {
		// Rounds to whole pixels, like pathMoveTo.
		Point pi = p.toAwtRound();
		path.lineTo((float) pi.x, (float) pi.y);
	}

	public static void pathArcTo(GeneralPath path, org.jallerex.utils.geom.geom2d.Point p1,
			double r, double a1, double a2) {
		double ad = a2 - a1;
		// пока как-нибудь
		double corr = 1.0 + ad * ad / 19;
		org.jallerex.utils.geom.geom2d.Point pb = new org.jallerex.utils.geom.geom2d.Point(r * corr * Math.cos(a1 + ad / 3),
				r * corr * Math.sin(a1 + ad / 3)).plus(p1);
		org.jallerex.utils.geom.geom2d.Point pc = new org.jallerex.utils.geom.geom2d.Point(r * corr * Math.cos(a1 + ad * 2 / 3),
				r * corr * Math.sin(a1 + ad * 2 / 3)).plus(p1);
		org.jallerex.utils.geom.geom2d.Point pd = new org.jallerex.utils.geom.geom2d.Point(r * Math.cos(a2), r * Math.sin(a2))
				.plus(p1);
		path.curveTo((float) pb.getX(), (float) pb.getY(), (float) pc.getX(),
				(float) pc.getY(), (float) pd.getX(), (float) pd.getY());
	}
	
	/** добавляет в путь окружность из четырёх дуг */
	public static void pathCircle(GeneralPath path, org.jallerex.utils.geom.geom2d.Point center, double r) {
		// Starts at (cx + r, cy) and adds four quarter arcs; the last one ends at angle 2π, back
		// on the start point, but no closePath is added.
		pathMoveTo(path, center.plus(new org.jallerex.utils.geom.geom2d.Point(r, 0)));
		pathArcTo(path, center, r, 0, Math.PI / 2);
		pathArcTo(path, center, r, Math.PI / 2, Math.PI);
		pathArcTo(path, center, r, Math.PI, Math.PI * 3 / 2);
		pathArcTo(path, center, r, Math.PI * 3 / 2, Math.PI * 2);
	}
	
	public static void drawCircle(Graphics g, org.jallerex.utils.geom.geom2d.Point center, double r) {
		// Centre and radius are rounded separately, so the oval's bounding box is 2·iR wide around
		// the rounded centre.
		Point c = center.toAwtRound();
		int iR = MathUtils.round(r);
		g.drawOval(c.x - iR, c.y - iR, iR * 2, iR * 2);
	}

	/** рисует отрезок, используя текущие атрибуты объекта g */
	public static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2) {
		// Line2D.Double keeps fractional coordinates, unlike the rounding helpers above.
		g.draw(new Line2D.Double(x1, y1, x2, y2));
	}
	
	/** рисует дугу, используя текущие атрибуты объекта g */
	public static void drawArc(Graphics2D g, org.jallerex.utils.geom.geom2d.Point center, double r, double angle1, double angle2) {
		// Graphics.drawArc works in whole degrees and reads its last argument as the arc's extent,
		// so angle2 reaches it as a sweep counted from angle1.
		Point c = center.toAwtRound();
		int iR = MathUtils.round(r);
		g.drawArc(c.x - iR, c.y - iR, iR * 2, iR * 2,
			MathUtils.round(angle1 * (180 / Math.PI)), MathUtils.round(angle2 * (180 / Math.PI)));
	}


	/** рисует соединитель со стрелками, используя текущие атрибуты объекта g */
	public static void drawArrow(Graphics2D g, IConnectorShape shape, ArrowSpec arrowStart, ArrowSpec arrowEnd) {
		// A dashed stroke is swapped for a solid one with the same width, cap, join and miter, so
		// the heads are drawn solid; the original stroke is put back before the connector itself
		// is drawn.
		Stroke currentStroke = g.getStroke();
		if (currentStroke instanceof BasicStroke) {
			BasicStroke bstroke = (BasicStroke) currentStroke;
			if (bstroke.getDashArray() != null) {
				g.setStroke(new BasicStroke(bstroke.getLineWidth(), bstroke
						.getEndCap(), bstroke.getLineJoin(), bstroke
						.getMiterLimit()));
			}
		}

		// Each head is capped at half the connector length, so the two heads meet at most in the
		// middle; with length 10 and size 8 the size becomes 5.
		double length = getLength(shape);
		if (arrowStart.getSize() > length / 2)
			arrowStart = new ArrowSpec(arrowStart.getStyle(),
					(float) (length / 2), arrowStart.getHeadAngle());
		if (arrowEnd.getSize() > length / 2)
			arrowEnd = new ArrowSpec(arrowEnd.getStyle(), (float) (length / 2),
					arrowEnd.getHeadAngle());

		// The start end is handled first, and the end is then processed on the already trimmed
		// connector; trimming at t=0 keeps the parameter range ending at the same point.
		shape = processEndpoint(g, shape, 0, arrowStart);
		shape = processEndpoint(g, shape, 1, arrowEnd);

		g.setStroke(currentStroke);
		g.draw(shape.toAwt());
	}

	private static double getLength(IConnectorShape shape) {
		// Lines are measured exactly, while other shapes get the sum of four chords at t = 0, .25,
		// .5, .75 and 1. A chord is never longer than its arc, so curved connectors come out
		// shorter than they really are.
		if (shape instanceof Line)
			return ((Line)shape).length();
		// TODO : улучшить
		return new Line(shape.getPoint(0.0), shape.getPoint(0.25)).length()
			+ new Line(shape.getPoint(0.25), shape.getPoint(0.5)).length()
			+ new Line(shape.getPoint(0.5), shape.getPoint(0.75)).length()
			+ new Line(shape.getPoint(0.75), shape.getPoint(1.0)).length();
	}

	private static IConnectorShape processEndpoint(Graphics2D g, IConnectorShape connector, double t,
			ArrowSpec arrowSpec) {

		// With no head style, nothing is drawn and the connector comes back untouched.
		if (arrowSpec.getStyle() == ArrowStyle.none)
			return connector;

		if (arrowSpec.getStyle().isCircular())
			return processCircularStyle(g, connector, t, arrowSpec);
		else
			return processEndpointArrow(g, connector, t, arrowSpec);
	}

	private static IConnectorShape processCircularStyle(Graphics2D g, IConnectorShape connector, double t,
			ArrowSpec arrowSpec) {
		// At t=1 the tangent points out of the connector, so it is turned by π; from either end
		// the angle then points back into the connector.
		double angle = connector.getTangentAngle(t);
		if (t == 1)
			angle += Math.PI;
		org.jallerex.utils.geom.geom2d.Point endPoint = connector.getPoint(t);
		// для круглой точки, причём на нём же потом рисуется окружность
		double headAngle = Math.toRadians(30);
		float size;
		// The circle diameter is two thirds of the arrow size, for example 12 gives 8.
		// centeredRound halves the offset to 4 because its circle is centred on the endpoint
		// itself.
		size = arrowSpec.getSize() * 2 / 3;
		// для centeredRound окружность центрируется на конце соединителя
		double centerOffset = size;
		boolean centered = arrowSpec.getStyle() == ArrowStyle.centeredRound;
		if (centered)
			centerOffset /= 2;

		// p1 and p2 lie ±30° around the inward direction at distance centerOffset; the chord
		// between them crosses the connector where it is to be cut.
		org.jallerex.utils.geom.geom2d.Point p1 = endPoint.plus(
				new org.jallerex.utils.geom.geom2d.Point(Math.cos(angle + headAngle),
				Math.sin(angle + headAngle)).scale(centerOffset));
		org.jallerex.utils.geom.geom2d.Point p2 = endPoint.plus(
				new org.jallerex.utils.geom.geom2d.Point(Math.cos(angle - headAngle),
				Math.sin(angle - headAngle)).scale(centerOffset));
		double[][]/*(t, t1)*/ ti = CanonicalConnector.intersectionT(connector, new Line(p1, p2));
		
		// The connector is trimmed and the circle drawn only when the chord meets the connector
		// exactly once; otherwise nothing is drawn and the connector is returned unchanged.
		if (ti.length == 1) {
			// The start end keeps the part after the cut and the end keeps the part before it, so
			// the removed piece is the one under the circle.
			connector = (t == 0)
				? connector.getSubsegment(ti[0][0], 1)
				: connector.getSubsegment(0, ti[0][0]);
				org.jallerex.utils.geom.geom2d.Point newEndPoint = connector.getPoint(t);

			float radius = size / 2;

			// для контура уменьшаем радиус на половину толщины линии
			if (arrowSpec.getStyle() == ArrowStyle.circle)
				radius -= ((BasicStroke)g.getStroke()).getLineWidth() / 2;

			// A non-centred circle sits halfway between the old endpoint and the cut point, so it
			// fills the removed piece of the connector.
			Circle circle = new Circle(
					centered ? endPoint : new Line(endPoint, newEndPoint).getPoint(0.5), radius);
			if (arrowSpec.getStyle() == ArrowStyle.circle)
				g.draw(circle.toAwt());
			else
				g.fill(circle.toAwt());
	
		}
		
		return connector;
	}

	private static IConnectorShape processEndpointArrow(Graphics2D g, IConnectorShape connector, double t,
			ArrowSpec arrowSpec) {
		// Any non-null result with one entry blends two directions: the end tangent scaled to
		// length 2 and the tangent at that parameter scaled to length 1. For example, (3,0)
		// becomes (2,0), (0,5) becomes (0,1), and their sum (2,1) points at about 26.6°, weighted
		// 2:1 toward the end direction.
		Vector tan = connector.getTangent(t);

		double[] pod = connector.pointsOfDistance(t, arrowSpec.getSize());

		// для ZO линий нестабильной длины делаем интерполяцию
		if (pod != null && pod.length == 1) {
			tan = tan.scale(2 / tan.length());
			Vector tan2 = connector.getTangent(pod[0]);
			// обновление атрибутов может происходить в момент
			// перетаскивания, при этом некоторые соединители
			// становятся строго ZO, и там производная = 0
			if (tan2.length() < 1e-6)
				return connector;
			else
				tan2 = tan2.scale(1 / tan2.length());
			tan = tan.plus(tan2);
		}

		// As with the circles, the angle is flipped at t=1 so the head's sides open back along the
		// connector.
		double angle = tan.angle();
		if (t == 1)
			angle += Math.PI;
		org.jallerex.utils.geom.geom2d.Point endPoint = connector.getPoint(t);
	
		// для Arrow
		double headAngle = Math.toRadians(arrowSpec.getHeadAngle()) / 2;
		org.jallerex.utils.geom.geom2d.Point p1 = endPoint.plus(new org.jallerex.utils.geom.geom2d.Point(Math.cos(angle + headAngle), Math
				.sin(angle + headAngle)).scale(arrowSpec.getSize()));
		org.jallerex.utils.geom.geom2d.Point p2 = endPoint.plus(new org.jallerex.utils.geom.geom2d.Point(Math.cos(angle
				- headAngle), Math.sin(angle - headAngle)).scale(arrowSpec
				.getSize()));

		// The polyline runs p1 → tip → p2. The boolean passed to toAwt closes it into a triangle
		// for the closed and full styles, and the open style draws it as two strokes.
		PolyLine polyLine = new PolyLine(new org.jallerex.utils.geom.geom2d.Point[] {p1, endPoint, p2});
		
		if (arrowSpec.getStyle() == ArrowStyle.closed
				|| arrowSpec.getStyle() == ArrowStyle.full) {
			if (arrowSpec.getStyle() == ArrowStyle.full)
				g.fill(polyLine.toAwt(true));
			else
				g.draw(polyLine.toAwt(true));
			
			// Closed and full heads trim the connector at the base p1–p2 so the line stops at the
			// triangle. The open style leaves the connector reaching all the way to the tip.
			double[][] ti = CanonicalConnector.intersectionT(connector, new Line(p1, p2));
			if (ti.length == 1) {
				connector = (t == 0)
					? connector.getSubsegment(ti[0][0], 1)
					: connector.getSubsegment(0, ti[0][0]);
			}
		} else if (arrowSpec.getStyle() == ArrowStyle.open) {
			g.draw(polyLine.toAwt());
		}
		
		return connector;			
	}

	/** разбивает фигуру на список участков, каждый из которых начинается с moveTo */
	public static GeneralPath[] splitPaths(Shape input) {
		// Each SEG_MOVETO starts a new GeneralPath and every later segment goes into the newest
		// one, so the input must begin with a move; otherwise the list is empty when a segment is
		// appended. The new paths use GeneralPath's default winding rule, not the input's.
		ArrayList<GeneralPath> r = new ArrayList<GeneralPath>();

		for (PathIterator i = input.getPathIterator(null); !i.isDone(); i.next()) {
			float[] coords = new float[6];
			int type = i.currentSegment(coords);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				r.add(new GeneralPath());
				r.get(r.size() - 1).moveTo(coords[0], coords[1]);
				break;
			case PathIterator.SEG_LINETO:
				r.get(r.size() - 1).lineTo(coords[0], coords[1]);
				break;
			case PathIterator.SEG_QUADTO:
				r.get(r.size() - 1).quadTo(coords[0], coords[1], coords[2], coords[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				r.get(r.size() - 1).curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
				break;
			case PathIterator.SEG_CLOSE:
				r.get(r.size() - 1).closePath();
				break;
			}
		}

		return r.toArray(new GeneralPath[r.size()]);
	}

	public static GeneralPath createReversedPath(GeneralPath shape) {
		// The loop body runs at most once, because the recursive call consumes the whole iterator,
		// and an empty shape yields an empty path. Example: M(0,0) L(10,0) L(10,5) becomes M(10,5)
		// L(10,0) L(0,0).
		GeneralPath path = new GeneralPath();
		for (PathIterator i = shape.getPathIterator(null); !i.isDone(); ) {
			createReversedPath(path, i, org.jallerex.utils.geom.geom2d.Point.ZERO);
			break;
		}
		// A close that ends the source is skipped inside the recursion and appended here, so the
		// reversed path is closed at its end as well.
		if (endsWithClose(shape))
			path.closePath();
		return path;
	}

	private static boolean endsWithClose(Shape shape) {
		// Walks the whole path and keeps the last segment type; an empty path leaves −1, which
		// counts as not closed.
		int type = -1;
		float[] coords = new float[6];
		for (PathIterator i = shape.getPathIterator(null); !i.isDone(); i.next())
			type = i.currentSegment(coords);
		return type == PathIterator.SEG_CLOSE;
	}

	private static void createReversedPath(GeneralPath path, PathIterator iterator, org.jallerex.utils.geom.geom2d.Point prevPoint) {
		// Each call reads one segment, records its end point and recurses on the rest. The deepest
		// call moves to the final end point, and on unwinding each segment is emitted backwards to
		// its start point prevPoint. Recursion depth equals the number of segments.
		float[] coords = new float[6];
		int type = iterator.currentSegment(coords);

		org.jallerex.utils.geom.geom2d.Point nextPoint;
		switch (type) {
			case PathIterator.SEG_MOVETO:
			case PathIterator.SEG_LINETO:
				nextPoint = new org.jallerex.utils.geom.geom2d.Point(coords[0], coords[1]);
				break;
			case PathIterator.SEG_CUBICTO:
				nextPoint = new org.jallerex.utils.geom.geom2d.Point(coords[4], coords[5]);
				break;
			case PathIterator.SEG_QUADTO:
				nextPoint = new org.jallerex.utils.geom.geom2d.Point(coords[2], coords[3]);
				break;
			case PathIterator.SEG_CLOSE:
				// A close carries no coordinates, so the point before it is used as its end.
				nextPoint = prevPoint;
				break;
			default:
				throw new UnsupportedOperationException();
		}
		iterator.next();
		boolean last = iterator.isDone();
		if (!iterator.isDone())
			createReversedPath(path, iterator, nextPoint);
		else
			path.moveTo((float)nextPoint.getX(), (float)nextPoint.getY());
		
		switch (type) {
			case PathIterator.SEG_MOVETO:
				break;
			case PathIterator.SEG_LINETO:
				path.lineTo((float)prevPoint.getX(), (float)prevPoint.getY());
				break;
			case PathIterator.SEG_CUBICTO:
				// Reversing a cubic swaps its two control points and ends on the segment's start
				// point. A quad keeps its single control point.
				path.curveTo(coords[2], coords[3], coords[0], coords[1], (float)prevPoint.getX(), (float)prevPoint.getY());
				break;
			case PathIterator.SEG_QUADTO:
				path.quadTo(coords[0], coords[1], (float)prevPoint.getX(), (float)prevPoint.getY());
				break;
			case PathIterator.SEG_CLOSE:
				if (!last)
					path.closePath();
				break;
			default:
				throw new UnsupportedOperationException();
		}
	}


	public static Path2D createReversedPath(Path2D shape) {
		// Cloning and resetting keeps the concrete Path2D subclass and winding rule of the input
		// while dropping its segments. Coordinates stay in double precision here, without the
		// float casts of the GeneralPath version.
		Path2D path = (Path2D) shape.clone();
		path.reset();
		for (PathIterator i = shape.getPathIterator(null); !i.isDone(); ) {
			createReversedPath(path, i, org.jallerex.utils.geom.geom2d.Point.ZERO);
			break;
		}
		if (endsWithClose(shape))
			path.closePath();
		return path;
	}

	private static void createReversedPath(Path2D path, PathIterator iterator, org.jallerex.utils.geom.geom2d.Point prevPoint) {
		// Same recursion as the GeneralPath overload, but it passes doubles straight to the Path2D
		// methods.
		float[] coords = new float[6];
		int type = iterator.currentSegment(coords);

		org.jallerex.utils.geom.geom2d.Point nextPoint;
		switch (type) {
			case PathIterator.SEG_MOVETO:
			case PathIterator.SEG_LINETO:
				nextPoint = new org.jallerex.utils.geom.geom2d.Point(coords[0], coords[1]);
				break;
			case PathIterator.SEG_CUBICTO:
				nextPoint = new org.jallerex.utils.geom.geom2d.Point(coords[4], coords[5]);
				break;
			case PathIterator.SEG_QUADTO:
				nextPoint = new org.jallerex.utils.geom.geom2d.Point(coords[2], coords[3]);
				break;
			case PathIterator.SEG_CLOSE:
				nextPoint = prevPoint;
				break;
			default:
				throw new UnsupportedOperationException();
		}
		iterator.next();
		boolean last = iterator.isDone();
		if (!iterator.isDone())
			createReversedPath(path, iterator, nextPoint);
		else
			path.moveTo(nextPoint.getX(), nextPoint.getY());
		
		switch (type) {
			case PathIterator.SEG_MOVETO:
				break;
			case PathIterator.SEG_LINETO:
				path.lineTo(prevPoint.getX(), prevPoint.getY());
				break;
			case PathIterator.SEG_CUBICTO:
				path.curveTo(coords[2], coords[3], coords[0], coords[1], prevPoint.getX(), prevPoint.getY());
				break;
			case PathIterator.SEG_QUADTO:
				path.quadTo(coords[0], coords[1], prevPoint.getX(), prevPoint.getY());
				break;
			case PathIterator.SEG_CLOSE:
				if (!last)
					path.closePath();
				break;
			default:
				throw new UnsupportedOperationException();
		}
	}



	/**
	 * Ждёт окончания загрузки изображения
	 * @param image - изображение, о котором идёт речь
	 */
	public static void waitForImage(Image image) {
		// MediaTracker needs a Component, and this empty anonymous one exists only to own the
		// tracker.
		Component component = new Component() {};
		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(image, 0);
		try {
			// waitForAll also returns when loading fails, so a return does not mean the image
			// loaded. On interrupt the flag is restored and the method returns early.
			tracker.waitForAll();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	public static void saveShape(XmlWriter writer, Shape shape) {
		// Wraps the segments in a shape element.
		saveShape(writer, "shape", shape);
	}

	public static void saveShape(XmlWriter writer, String tagName, Shape shape) {
		// A null tagName writes the bare segment elements with no wrapper.
		if (tagName != null)
			writer.writeStartElement(tagName);
		double[] coords = new double[6];
		for (PathIterator iter = shape.getPathIterator(null); !iter.isDone(); iter.next()) {
			int type = iter.currentSegment(coords);

			switch (type) {
			case PathIterator.SEG_CLOSE:
				// The element names and attributes written here are exactly the tags the XML
				// handlers above parse. A SEG_QUADTO segment reaches the default branch and
				// throws.
				writer.writeElement("close");
				break;
			case PathIterator.SEG_MOVETO:
				writer.writeStartElement("start");
				writer.writeAttributeString("x", Format.format(coords[0]));
				writer.writeAttributeString("y", Format.format(coords[1]));
				writer.writeEndElement("start");
				break;
			case PathIterator.SEG_LINETO:
				writer.writeStartElement("line");
				writer.writeAttributeString("x", Format.format(coords[0]));
				writer.writeAttributeString("y", Format.format(coords[1]));
				writer.writeEndElement("line");
				break;
			case PathIterator.SEG_CUBICTO:
				writer.writeStartElement("bezier");
				// Cubic coordinates come as control 1, control 2, end point, written as x1/y1 to
				// x3/y3 in the same order the handlers pass to curveTo.
				for (int i = 0; i < 3; ++i) {
					writer.writeAttributeString("x" + (i + 1), Format.format(coords[2 * i]));
					writer.writeAttributeString("y" + (i + 1), Format.format(coords[2 * i + 1]));
				}
				writer.writeEndElement("bezier");
				break;
			default:
				throw new IllegalArgumentException("unexpected path type " + type);
			}
		}
		if (tagName != null)
			writer.writeEndElement(tagName);
		
	}

	public static void drawShape(Graphics2D g, Shape shape) {
		g.draw(shape);
	}

	public static Stroke scaleStroke(BasicStroke s, float scale) {
		// Width, dash lengths and dash phase are multiplied, and the miter limit is left alone.
		// For example, width 2 with dashes {4,2} at scale 1.5 becomes width 3 with {6,3}.
		float width = s.getLineWidth() * scale;
		float miter = s.getMiterLimit();
		float[] dash = s.getDashArray();
		float phase = s.getDashPhase() * scale;
		if (dash != null)
			for (int i = 0; i < dash.length; ++i)
				dash[i] *= scale;
		return new BasicStroke(width, s.getEndCap(), s.getLineJoin(), miter, dash, phase);
	}

	public static void fillShape(Graphics2D g, Shape shape) {
		g.fill(shape);
	}

	public static Icon convertIcon(Icon icon) {
		BufferedImage buffered = BitmapUtils.toBufferedImage(icon);
		// The overlay is painted at four times the icon size and later resampled down, which
		// smooths the clipped edges. A 16×16 icon is worked on at 64×64.
		final int scale = 4;
		BufferedImage newImage = new BufferedImage(buffered.getWidth()  * scale, buffered.getHeight() * scale,
				buffered.getType());
		Graphics2D g = newImage.createGraphics();
		MySwingUtils.setAntialiasing(g, true);
		// Fills the whole area with white at alpha 1.
		g.setColor(new Color(255, 255, 255, 1));
		g.fillRect(0, 0, buffered.getWidth() * scale, buffered.getHeight() * scale);
		// The gradient runs from white at alpha 64 at the top-left to opaque white at the image
		// centre; GradientPaint is acyclic, so everything past the centre stays opaque.
		g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 64),
			buffered.getWidth() * scale / 2,  buffered.getHeight() * scale / 2, new Color(255, 255, 255, 255)));
		g.setClip(new Rectangle(0.0, 0.0, buffered.getWidth() * scale, buffered.getHeight() * scale)
			.toAwtRound(2 * scale));
		g.fillRect(0, 0, buffered.getWidth() * scale, buffered.getHeight() * scale);
		// The overlay is scaled back to the icon's size, and the original icon is then passed to
		// appendImage at offset 0,0.
		newImage =
			BitmapUtils.resample(newImage, new Dimension(buffered.getWidth(), buffered.getHeight()));
		BitmapUtils.appendImage(newImage, buffered, 0, 0);
		return new ImageIcon(BitmapUtils.toImage(newImage));
	}

	/** рисует строки одну под другой. Верхний левый угол
		задаётся параметром bounds */
	public static void drawMultilineText(Graphics2D g, Rectangle2D bounds, String... lines) {
		FontMetrics fm = g.getFontMetrics();
		// drawString places text by its baseline, so the first line sits one ascent below the top.
		// Each following line moves down by ascent + descent + leading; with 12, 3 and 1 the
		// baselines fall at top + 12, top + 28 and so on.
		float y = (float)(bounds.getY() + fm.getAscent());
		for (String line : lines) {
			g.drawString(line, (float)bounds.getX(), y);
			y += fm.getAscent() + fm.getDescent() + fm.getLeading();
		}
	}

}
