/*
 * Gives 2D points arithmetic with other points, vectors, sizes and plain offsets, plus scaling,
 * mirroring and rotation, with each result built through the two-value constructor. Affine
 * transforms go through AWT's Point2D.Double, and rounding goes to IntPoint or java.awt.Point
 * through MathUtils.round. Points are read from and written to XML as "x" and "y" attributes. The
 * nested comparators order points for sorting, by row or by angle around a pivot.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Comparator;

import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * Immutable point; every operation returns a new one.
 */
public class Point {
	private double x;
	private double y;

	/**
	 * One shared instance; no method here changes a point, so callers can reuse it.
	 */
	public static final Point ZERO = new Point(0, 0);

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Point at distance 1 from the origin in the given direction (radians, from +X toward +Y).
	 */
	public Point(double angle) {
		// Angle 0 gives (1, 0); angle Math.PI / 2 gives about (6e-17, 1), since the cosine is not
		// exactly zero.
		this(Math.cos(angle), Math.sin(angle));
	}

	public Point(Point2D point) {
		this(point.getX(), point.getY());
	}

	public Point(IntPoint point) {
		this(point.getX(), point.getY());
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public Point plus(Point p) {
		return new Point(x + p.x, y + p.y);
	}

	public Point plus(Vector v) {
		return new Point(x + v.getDx(), y + v.getDy());
	}

	public Point plus(Size s) {
		return new Point(x + s.getWidth(), y + s.getHeight());
	}

	public Point plus(double dx, double dy) {
		return new Point(x + dx, y + dy);
	}

	public Point minus(Point p) {
		return new Point(x - p.x, y - p.y);
	}

	public Point minus(Vector v) {
		return new Point(x - v.getDx(), y - v.getDy());
	}

	public Point minus(Size s) {
		return new Point(x - s.getWidth(), y - s.getHeight());
	}

	public Point minus(double dx, double dy) {
		return new Point(x - dx, y - dy);
	}

	/** The vector from p to this point. */
	public Vector diff(Point p) {
		return new Vector(x - p.x, y - p.y);
	}

	public Vector getVector() {
		return new Vector(x, y);
	}

	public Point scale(double s) {
		return new Point(x * s, y * s);
	}

	public Point scale(double sx, double sy) {
		return new Point(x * sx, y * sy);
	}

	public Point scale(Size s) {
		return new Point(x * s.getWidth(), y * s.getHeight());
	}

	public Point neg() {
		return new Point(-x, -y);
	}

	public Point mirrorX() {
		return new Point(-x, y);
	}

	public Point mirrorY() {
		return new Point(x, -y);
	}

	/** Rotation around the origin, from +X toward +Y. */
	public Point rotate(double angle) {
		double cos = Math.cos(angle), sin = Math.sin(angle);
		// Rotating (1, 0) by Math.PI / 2 yields about (6e-17, 1), not exactly (0, 1); rotate90
		// avoids that error for quarter turns.
		return new Point(x * cos - y * sin, x * sin + y * cos);
	}

	public Point rotate(Point center, double angle) {
		// Moves center to the origin, rotates there, then moves back: (2, 1) turned a quarter
		// around (1, 1) gives about (1, 2).
		return minus(center).rotate(angle).plus(center);
	}

	/** Exact rotation by quarter turns: 1 maps (x, y) to (-y, x), -1 to (y, -x). */
	public Point rotate90(int quarters) {
		// floorMod keeps the case in 0..3 for negative counts, so -1 and -5 both reach case 3;
		// plain % would give -1 and fall to default.
		switch (Math.floorMod(quarters, 4)) {
		case 1:
			return new Point(-y, x);
		case 2:
			return neg();
		case 3:
			return new Point(y, -x);
		default:
			// A multiple of four returns this same instance.
			return this;
		}
	}

	public Point transform(AffineTransform t) {
		// The null destination makes AffineTransform allocate the Point2D, which is then wrapped
		// in a new Point.
		return new Point(t.transform(toAwt(), null));
	}

	public Point unTransform(AffineTransform t) {
		try {
			return new Point(t.inverseTransform(toAwt(), null));
		} catch (NoninvertibleTransformException e) {
			// A transform with no inverse, such as a scale by 0, becomes an unchecked exception,
			// so callers need no catch block.
			throw new IllegalArgumentException(e);
		}
	}

	public static Point[] transform(Point[] points, AffineTransform t) {
		// The input array is left unchanged; a null element throws NullPointerException when its
		// transform is called.
		Point[] result = new Point[points.length];
		for (int i = 0; i < points.length; i++)
			result[i] = points[i].transform(t);
		return result;
	}

	public double distance(Point p) {
		// Math.hypot avoids overflow and underflow in the intermediate squares.
		return Math.hypot(x - p.x, y - p.y);
	}

	public double getDistance(Point p) {
		return distance(p);
	}

	/** Distance from the origin. */
	public double getMagnitude() {
		return Math.hypot(x, y);
	}

	public boolean isNaN() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	public IntPoint round() {
		return new IntPoint(MathUtils.round(x), MathUtils.round(y));
	}

	public Point2D.Double toAwt() {
		return new Point2D.Double(x, y);
	}

	public java.awt.Point toAwtRound() {
		return new java.awt.Point(MathUtils.round(x), MathUtils.round(y));
	}

	/**
	 * Reads the "x" and "y" attributes; a missing or non-numeric one throws.
	 */
	public static Point parsePoint(Attributes attributes) {
		return new Point(Double.parseDouble(attributes.getValue("x")), Double.parseDouble(attributes.getValue("y")));
	}

	public void writePoint(XmlWriter out, String name) {
		// With a null name no element is started or ended; only the two attributes are written.
		if (name != null)
			out.writeStartElement(name);
		out.writeAttrs("x", String.valueOf(x), "y", String.valueOf(y));
		if (name != null)
			out.writeEndElement(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Point))
			return false;
		Point p = (Point) obj;
		// Because of ==, a point with a NaN coordinate never equals any point, itself included,
		// while 0.0 and -0.0 count as equal.
		return x == p.x && y == p.y;
	}

	@Override
	public int hashCode() {
		return MathUtils.hashCode(x) * 31 + MathUtils.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}

	/** Orders by y, then by x, so the first point is the lowest one. */
	public static class CartesianComparator implements Comparator<Point> {
		public int compare(Point p1, Point p2) {
			// For example, (5, 1) sorts before (0, 2), since its y is smaller.
			int c = Double.compare(p1.y, p2.y);
			return c != 0 ? c : Double.compare(p1.x, p2.x);
		}
	}

	/** Orders by the angle seen from the pivot, nearer points first on equal angles. */
	public static class AngleComparator implements Comparator<Point> {
		private Point pivot;

		public AngleComparator(Point pivot) {
			this.pivot = pivot;
		}

		public int compare(Point p1, Point p2) {
			// diff(pivot) is the vector from the pivot to each point, so the angle is measured at
			// the pivot.
			int c = Double.compare(p1.diff(pivot).angle(), p2.diff(pivot).angle());
			return c != 0 ? c : Double.compare(p1.distance(pivot), p2.distance(pivot));
		}
	}
}
