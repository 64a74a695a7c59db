/*
 * Represents a cubic Bézier curve by its endpoints p1 and p2 and its control points c1 and c2, and
 * answers geometric queries on it. Transformations return new curves and leave this one unchanged.
 * Point-distance and intersection searches repeatedly halve the parameter range through the inner
 * BezierSegment. They prune pieces using the convex hull of each piece's control points and stop
 * at pieces whose chord is shorter than 0.1 and whose parameter span is below 0.5. The
 * nearest-point search orders pieces in a priority queue, while the intersection searches collect
 * parameter pairs into lists.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.util.ArrayList;
import java.util.Arrays;

import org.jallerex.utils.lang.PriorityQueue;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.math.QeSolver;

public class Bezier implements IConnectorShape {
	private Point p1, c1, c2, p2;

	/**
	 * Takes exactly the points p1, c1, c2, p2 in that order; any other count throws with the
	 * joined points as the message, and a NaN coordinate throws from check.
	 */
	public Bezier(Point... points) {
		if (points.length != 4)
			throw new IllegalArgumentException(StringUtils.join(points, ","));
		p1 = points[0];
		c1 = points[1];
		c2 = points[2];
		p2 = points[3];
		check();
	}

	public Bezier(double x1, double y1, double x2, double y2, double x3,
			double y3, double x4, double y4) {
		p1 = new Point(x1, y1);
		c1 = new Point(x2, y2);
		c2 = new Point(x3, y3);
		p2 = new Point(x4, y4);
		check();
	}

	private void check() {
		if (p1.isNaN() || p2.isNaN() || c1.isNaN() || c2.isNaN())
			throw new IllegalStateException("NaN numbers for Bezier curve");
	}

	/**
	 * Reads the four consecutive points starting at index start, so points must hold at least
	 * start + 4 entries.
	 */
	public Bezier(Point[] points, int start) {
		this(points[start], points[start + 1], points[start + 2],
				points[start + 3]);
	}

	public Point getC1() {
		return c1;
	}

	public Point getC2() {
		return c2;
	}

	public Point getP1() {
		return p1;
	}

	public Point getP2() {
		return p2;
	}

	/**
	 * Builds the curve from end tangents: the derivative at t = 0 is 3(c1 − p1), so placing c1 at
	 * p1 + t1/3 and c2 at p2 − t2/3 makes t1 and t2 the derivatives at the start and the end.
	 */
	public Bezier(Point p1, Vector t1, Vector t2, Point p2) {
		this(p1, p1.plus(t1.scale(1 / 3.)), p2.minus(t2.scale(1 / 3.)), p2);
	}

	@Override
	public Bezier move(Point delta) {
		return new Bezier(p1.plus(delta), c1.plus(delta), c2.plus(delta),
				p2.plus(delta));
	}

	@Override
	public Bezier rotate(Point center, double angle) {
		return new Bezier(p1.rotate(center, angle), c1.rotate(center, angle),
				c2.rotate(center, angle), p2.rotate(center, angle));
	}

	@Override
	public Shape toAwt() {
		return new CubicCurve2D.Double(p1.getX(), p1.getY(), c1.getX(), c1.getY(), c2.getX(),
				c2.getY(), p2.getX(), p2.getY());
	}

	@Override
	public Bezier scale(double scale) {
		return new Bezier(p1.scale(scale), c1.scale(scale), c2.scale(scale), p2
				.scale(scale));
	}

	@Override
	public Bezier scale(Size scale) {
		return new Bezier(p1.scale(scale), c1.scale(scale), c2.scale(scale), p2
				.scale(scale));
	}

	/**
	 * Bernstein form; at t = 0.5 the weights are 1/8, 3/8, 3/8, 1/8, so the result is (p1 + 3c1 +
	 * 3c2 + p2)/8.
	 */
	@Override
	public Point getPoint(double t) {
		return p1.scale(MathUtils.cub(1 - t)).plus(
				c1.scale(3 * MathUtils.sqr(1 - t) * t)).plus(
				c2.scale(3 * (1 - t) * t * t)).plus(p2.scale(MathUtils.cub(t)));
	}

	/**
	 * a, b, c are the coefficients of the x derivative 3(−p1+3c1−3c2+p2)t² + 6(p1−2c1+c2)t +
	 * 3(c1−p1); its roots in [0, 1] are where x reaches a local minimum or maximum, other roots
	 * are dropped, and the array can be empty.
	 */
	public Point[] getXExtremes() {
		double a = 3 * p2.getX() - 3 * p1.getX() + 9 * c1.getX() - 9
				* c2.getX();
		double b = 6 * p1.getX() - 12 * c1.getX() + 6 * c2.getX();
		double c = 3 * c1.getX() - 3 * p1.getX();
		double[] t = new QeSolver(a, b, c).solve();
		ArrayList<Point> p = new ArrayList<Point>();
		for (int i = 0; i < t.length; i++) {
			if (t[i] >= 0 && t[i] <= 1)
				p.add(getPoint(t[i]));
		}
		return p.toArray(new Point[p.size()]);
	}

	/**
	 * Solves the linear x second derivative a·t + b = 0; when a is zero, t becomes infinite or
	 * NaN, fails the range test and null is returned, as for any root outside [0, 1].
	 */
	public Point getXInflex() {
		double a = 6 * p2.getX() - 6 * p1.getX() + 18 * c1.getX() - 18
				* c2.getX();
		double b = 6 * p1.getX() - 12 * c1.getX() + 6 * c2.getX();
		double t = -b / a;
		return t >= 0 && t <= 1 ? getPoint(t) : null;
	}

	public Point getYInflex() {
		double a = 6 * p2.getY() - 6 * p1.getY() + 18 * c1.getY() - 18
				* c2.getY();
		double b = 6 * p1.getY() - 12 * c1.getY() + 6 * c2.getY();
		double t = -b / a;
		return t >= 0 && t <= 1 ? getPoint(t) : null;
	}

	/**
	 * Same root as getXInflex, but returns the parameter itself, with NaN in place of null.
	 */
	public double getXInflexParam() {
		double a = 6 * p2.getX() - 6 * p1.getX() + 18 * c1.getX() - 18
				* c2.getX();
		double b = 6 * p1.getX() - 12 * c1.getX() + 6 * c2.getX();
		double t = -b / a;
		return t >= 0 && t <= 1 ? t : Double.NaN;
	}

	public double getYInflexParam() {
		double a = 6 * p2.getY() - 6 * p1.getY() + 18 * c1.getY() - 18
				* c2.getY();
		double b = 6 * p1.getY() - 12 * c1.getY() + 6 * c2.getY();
		double t = -b / a;
		return t >= 0 && t <= 1 ? t : Double.NaN;
	}

	/**
	 * Same as getXExtremes, for the y coordinate.
	 */
	public Point[] getYExtremes() {
		double a = 3 * p2.getY() - 3 * p1.getY() + 9 * c1.getY() - 9
				* c2.getY();
		double b = 6 * p1.getY() - 12 * c1.getY() + 6 * c2.getY();
		double c = 3 * c1.getY() - 3 * p1.getY();
		double[] t = new QeSolver(a, b, c).solve();
		ArrayList<Point> p = new ArrayList<Point>();
		for (int i = 0; i < t.length; i++) {
			if (t[i] >= 0 && t[i] <= 1)
				p.add(getPoint(t[i]));
		}
		return p.toArray(new Point[p.size()]);
	}

	/**
	 * Adds the x and y extremes to the endpoints so the rectangle encloses the whole curve even
	 * where it bulges past its endpoints; control points are included only when ctrlPoints is
	 * true.
	 */
	@Override
	public Rectangle getBoundingRect(boolean ctrlPoints) {
		ArrayList<Point> list = new ArrayList<Point>();
		list.add(p1);
		list.add(p2);
		if (ctrlPoints) {
			list.add(c1);
			list.add(c2);
		}
		list.addAll(Arrays.asList(getXExtremes()));
		list.addAll(Arrays.asList(getYExtremes()));
		return new Rectangle(list.toArray(new Point[list.size()]));
	}

	/**
	 * Derivative of getPoint, written as 3 times a quadratic in t; at t = 0 it reduces to 3(c1 −
	 * p1) and at t = 1 to 3(p2 − c2).
	 */
	@Override
	public Vector getTangent(double t) {
		return new Vector(t * t * (3 * c1.getX() + p2.getX() - p1.getX() - 3
				* c2.getX())
				+ t
				* (2 * p1.getX() - 4 * c1.getX() + 2 * c2.getX())
				+ c1.getX() - p1.getX(), t
				* t
				* (3 * c1.getY() + p2.getY() - p1.getY() - 3 * c2.getY()) + t
				* (2 * p1.getY() - 4 * c1.getY() + 2 * c2.getY()) + c1.getY()
				- p1.getY()).scale(3);
	}

	@Override
	public double getTangentAngle(double t) {
		return getTangent(t).angle();
	}

	/**
	 * Takes the smallest of the plain difference and the two differences across a 2π wrap; for 0.1
	 * and 6.2 these are 6.1, about 0.183 and about 12.38, giving about 0.183.
	 */
	public static double angleDiff(double angle1, double angle2) {
		return MathUtils.min(Math.abs(angle1 - angle2), Math.abs(angle1 + 2 * Math.PI
				- angle2), Math.abs(angle2 + 2 * Math.PI - angle1));
	}

	/**
	 * Each row is the array from Line.lineIntersectionT for one leaf piece, with its first entry
	 * converted to this curve's parameter.
	 */
	public double[][] bezierLineIntersectionT(Line line) {
		ArrayList<double[]> list = new ArrayList<double[]>();
		bezierLineIntersection(new BezierSegment(0, 1), list, line);
		return list.toArray(new double[list.size()][]);
	}

	/**
	 * Uses the tangent constructor; derivatives are scaled by t1 − t0 because the subcurve covers
	 * a parameter range of that length inside its own 0 to 1 parameter.
	 */
	@Override
	public Bezier getSubsegment(double t0, double t1) {
		double scale = t1 - t0;
		return new Bezier(getPoint(t0), getTangent(t0).scale(scale), getTangent(
				t1).scale(scale), getPoint(t1));
	}

	private void bezierLineIntersection(BezierSegment seg,
			ArrayList<double[]> list, Line l) {
		// Leaf test: since the span must be below 0.5, the root span of 1 and its halves of 0.5
		// always split, so leaves cover at most a quarter of the range, and the chord then stands
		// in for the piece.
		if ((seg.to - seg.from < 0.5) && (seg.getLength() < 0.1)) {
			double[] pq = seg.getLine().lineIntersectionT(l);
			if (pq != null) {
				pq[0] = seg.toGlobal(pq[0]);
				list.add(pq);
			}
		} else if (seg.maybeIntersects(l)) {
			// Reached only when the hull contains a line endpoint or crosses the line; other
			// pieces are dropped together with all their subpieces.
			bezierLineIntersection(seg.firstChild(), list, l);
			bezierLineIntersection(seg.secondChild(), list, l);
		}
	}

	/**
	 * Evaluates the curve at each parameter, keeping the input order.
	 */
	public Point[] intersection(double[] t) {
		Point[] points = new Point[t.length];
		for (int i = 0; i < t.length; i++)
			points[i] = getPoint(t[i]);
		return points;
	}

	/**
	 * A parameter interval [from, to] of the enclosing curve; its hull and chord length are
	 * computed lazily and cached.
	 */
	public class BezierSegment {
		private double from, to;
		private PolyLine hull;
		private double length;

		public BezierSegment(double from, double to) {
			this.from = from;
			this.to = to;
		}

		public double getFrom() {
			return from;
		}

		public double getTo() {
			return to;
		}

		public double getMid() {
			return (from + to) / 2;
		}

		public BezierSegment firstChild() {
			return new BezierSegment(from, getMid());
		}

		public BezierSegment secondChild() {
			return new BezierSegment(getMid(), to);
		}

		public double getLowerEstimate(Point p) {
			// Distance from p to the convex hull of this piece's control points; conDistance keys
			// its queue by this value.
			return convexHull().distance(p, true).getDistance();
		}

		public PolyLine convexHull() {
			if (hull == null)
				hull = new PolyLine(true, Utils2D.convexHull(getSegment()
						.getPoints()));
			return hull;
		}

		public Bezier getBezier() {
			return Bezier.this;
		}

		public Bezier getSegment() {
			return getSubsegment(from, to);
		}

		@Override
		public String toString() {
			return "" + from + " - " + to;
		}

		public double getLength() {
			// A chord length of exactly 0 cannot be told apart from not yet computed, so it is
			// recomputed on every call.
			if (length == 0)
				length = getLine().length();
			return length;
		}

		public Line getLine() {
			return new Line(Bezier.this.getPoint(from), Bezier.this.getPoint(to));
		}

		/**
		 * Maps a parameter in [0, 1] along this piece onto the whole curve; for the piece 0.25 to
		 * 0.5, the value 0.5 maps to 0.375.
		 */
		public double toGlobal(double p) {
			return from + p * (to - from);
		}

		public boolean maybeIntersects(BezierSegment b) {
			// Rejects cheaply when the hulls' bounding rectangles do not overlap, accepts when one
			// hull contains the other, and otherwise accepts only if some edge of this hull
			// crosses the other hull.
			PolyLine hull = convexHull();
			PolyLine hullB = b.convexHull();
			if (hull.getBoundingRect(false).intersection(
					hullB.getBoundingRect(false)) == null)
				return false;
			if (hull.contains(hullB) || hullB.contains(hull))
				return true;
			for (int i = 0; i < hull.size(); i++) {
				if (hullB.lineIntersection(hull.getLine(i)).length > 0)
					return true;
			}
			return false;
		}

		public boolean maybeIntersects(Line line) {
			PolyLine hull = convexHull();
			// True if either line endpoint lies in the hull or the line crosses the hull.
			return hull.contains(line.getP1())
					|| hull.contains(line.getP2())
					|| hull.lineIntersection(line).length > 0;
		}
	}

	public static void processSegment(
			PriorityQueue<Double, BezierSegment> queue, BezierSegment segment,
			Point point) {
		// Keys the segment by its hull distance to point.
		double lower = segment.getLowerEstimate(point);
		queue.enqueue(new Double(lower), segment);
	}

	/**
	 * Best-first search: each round takes the head of the queue with its key, returns once the
	 * piece passes the same leaf test as the intersection searches, and otherwise queues both
	 * halves; the result pairs that key with the piece's middle parameter.
	 */
	@Override
	public Distance conDistance(Point point) {
		if (p1.isNaN() || p2.isNaN() || c1.isNaN() || c2.isNaN())
			return new Distance(Double.NaN, Double.NaN);
		BezierSegment segment = new BezierSegment(0, 1);
		PriorityQueue<Double, BezierSegment> queue = new PriorityQueue<>();
		queue.enqueue(new Double(segment.getLowerEstimate(point)), segment);
		while (true) {
			Double key = queue.firstKey();
			segment = queue.dequeue();
			if ((segment.getLength() < 0.1)
					&& (segment.to - segment.from < 0.5))
				return new Distance(key, (segment.from + segment.to) / 2);
			double m = (segment.from + segment.to) / 2;
			processSegment(queue, new BezierSegment(segment.from, m), point);
			processSegment(queue, new BezierSegment(m, segment.to), point);
		}
	}

	/**
	 * Each row pairs a parameter on this curve with one on peer, in that order.
	 */
	public double[][] bezierBezierIntersectionT(Bezier peer) {
		ArrayList<double[]> intersections = new ArrayList<double[]>();
		bezierBezierIntersection(new BezierSegment(0, 1), peer.new BezierSegment(0,
				1), intersections);
		return intersections.toArray(new double[intersections.size()][]);
	}

	private void bezierBezierIntersection(BezierSegment s1, BezierSegment s2,
			ArrayList<double[]> intersections) {
		// Pieces of both curves use the same leaf rule as bezierLineIntersection.
		boolean small1 = (s1.getLength() < 0.1)
				&& (s1.to - s1.from < 0.5);
		boolean small2 = (s2.getLength() < 0.1)
				&& (s2.to - s2.from < 0.5);
		if (small1 && small2) {
			// Both pieces are small, so both are treated as chords.
			double[] pq = s1.getLine().lineIntersectionT(s2.getLine(), false);
			if (pq != null) {
				pq[0] = s1.toGlobal(pq[0]);
				pq[1] = s2.toGlobal(pq[1]);
				intersections.add(pq);
			}
		} else if (small1) {
			// Only s1 is small: its chord is intersected with s2's piece, giving rows of [global
			// s2 parameter, s1 chord parameter]; the loop maps the second to a global s1 parameter
			// and swaps them so rows stay ordered [this, peer].
			ArrayList<double[]> localIntersections = new ArrayList<double[]>();
			bezierLineIntersection(s2, localIntersections, s1.getLine());
			for (double[] i : localIntersections) {
				double a = s1.toGlobal(i[1]);
				i[1] = i[0];
				i[0] = a;
			}
			intersections.addAll(localIntersections);
		} else if (small2) {
			// Only s2 is small: rows already hold this curve's global parameter first, so only the
			// second entry, measured along s2's chord, needs mapping.
			ArrayList<double[]> localIntersections = new ArrayList<double[]>();
			bezierLineIntersection(s1, localIntersections, s2.getLine());
			for (double[] i : localIntersections) {
				i[1] = s2.toGlobal(i[1]);
			}
			intersections.addAll(localIntersections);
		} else if (s1.maybeIntersects(s2)) {
			// Neither piece is small and the hulls may meet, so both are halved and all four
			// pairings are searched.
			BezierSegment s1a = s1.firstChild();
			BezierSegment s1b = s1.secondChild();
			BezierSegment s2a = s2.firstChild();
			BezierSegment s2b = s2.secondChild();
			bezierBezierIntersection(s1a, s2a, intersections);
			bezierBezierIntersection(s1a, s2b, intersections);
			bezierBezierIntersection(s1b, s2a, intersections);
			bezierBezierIntersection(s1b, s2b, intersections);
		}
	}

	@Override
	public double distance(Point point) {
		return conDistance(point).getDistance();
	}

	public Point[] getPoints() {
		return new Point[] { p1, c1, c2, p2 };
	}

	@Override
	public CanonicalConnector toCannonicalView() {
		return new CanonicalConnector(this);
	}

	/**
	 * Approximates with quadratic curves whose control point is where the start and end tangent
	 * lines meet, or the curve midpoint if none is returned. A quadratic is accepted when the
	 * curve points at t = 1/3 and t = 2/3 both lie within tolerance of it. Otherwise each half is
	 * approximated the same way and the results are joined, first half first.
	 */
	public Quad[] toQuad(double tolerance) {
		Line l1 = new Line(getP1(), getC1());
		Line l2 = new Line(getC2(), getP2());
		Point p = l1.lineIntersection(l2, true);
		if (p == null)
			p = getPoint(0.5);
		Quad q = new Quad(getP1(), p, getP2());
		if (q.distance(getPoint(1 / 3.)) < tolerance
				&& q.distance(getPoint(2 / 3.)) < tolerance) {
			return new Quad[] { q };
		} else {
			Quad[] q1 = getSubsegment(0, 0.5).toQuad(tolerance);
			Quad[] q2 = getSubsegment(0.5, 1).toQuad(tolerance);
			Quad[] a = new Quad[q1.length + q2.length];
			System.arraycopy(q1, 0, a, 0, q1.length);
			System.arraycopy(q2, 0, a, q1.length, q2.length);
			return a;
		}
	}

	public boolean hasInflectionPoint() {
		return true;
	}

	@Override
	public double[] pointsOfDistance(double t, double dist) {
		return CanonicalConnector.pointsOfDistance(this, t, dist);
	}

	@Override
	public Bezier transform(AffineTransform t) {
		return new Bezier(p1.transform(t), c1.transform(t), c2.transform(t), p2
				.transform(t));
	}

	/**
	 * super.clone copies the four point references, so the clone shares the same Point objects.
	 */
	@Override
	public Bezier clone() {
		try {
			return (Bezier) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		throw new InternalError();
	}
}
