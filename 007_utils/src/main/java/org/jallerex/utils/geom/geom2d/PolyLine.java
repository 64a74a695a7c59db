/*
 * Represents a polyline as an array of points plus a flag saying whether the last point joins back
 * to the first, and offers geometry on it: moves, rotations, scaling, mirroring and affine
 * transforms, distance and containment tests, AWT path output, and thick outlines built from
 * per-segment widths. Every transform builds a new PolyLine and leaves the receiver unchanged. For
 * parameter-based access, t runs from 0 to 1 over the segments, each segment taking an equal
 * share. The point array passed to a constructor is stored as given, not copied.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.math.MathUtils;

public class PolyLine implements IConnectorShape, Iterable<Point> {
	private Point[] points;

	private boolean closed;

	public PolyLine(boolean closed, Point... points) {
		// The caller's array is kept by reference, so later changes to it show up in this
		// polyline.
		this.points = points;
		this.closed = closed;
	}

	/**
	 * closed keeps its default of false, so the shape is open.
	 */
	public PolyLine(Point... points) {
		this.points = points;
	}

	public PolyLine(double... coords) {
		this(false, coords);
	}

	/**
	 * coords is read as x,y pairs, so its length must be even.
	 */
	public PolyLine(boolean closed, double... coords) {
		this.closed = closed;
		this.points = new Point[coords.length / 2];
		for (int i = 0; i < coords.length; i += 2) {
			this.points[i / 2] = new Point(coords[i], coords[i + 1]);
		}
	}

	/**
	 * Each vector is added to the previous point, e.g. start (0,0) with vectors (1,0),(0,2) gives
	 * (0,0),(1,0),(1,2).
	 */
	public PolyLine(Point start, Vector... vectors) {
		this.points = new Point[vectors.length + 1];
		this.points[0] = start;
		for (int i = 0; i < vectors.length; i++) {
			start = start.plus(vectors[i]);
			this.points[i + 1] = start;
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Offsets every segment by half its width on both sides and joins neighbouring offset lines at
	 * their intersection, giving a mitred corner. widths[i] is the width of the segment from point
	 * i to point i+1, so at least two points and points.length-1 widths are needed. The lower side
	 * is reversed and appended to the upper side, so the result traces one closed loop.
	 */
	public Shape toAwtOutline(double... widths) {
		ArrayList<Point> upper = new ArrayList<Point>();
		ArrayList<Point> lower = new ArrayList<Point>();
		for (int i = 0; i < points.length; i++) {
			if (i == 0) {
				Point p1 = points[0];
				Point p2 = points[1];
				double angle = new Line(p1, p2).angle();
				upper.add(p1.plus(new Point(angle + Math.PI / 2).scale(widths[0] / 2)));
				lower.add(p1.plus(new Point(angle - Math.PI / 2).scale(widths[0] / 2)));
			} else if (i < points.length - 1) {
				Point p1 = points[i - 1];
				Point p2 = points[i];
				Point p3 = points[i + 1];
				double angle1 = new Line(p1, p2).angle();
				double angle2 = new Line(p2, p3).angle();
				Line ul1 = new Line(p1.plus(new Point(angle1 + Math.PI / 2).scale(widths[i - 1] / 2)),
						p2.plus(new Point(angle1 + Math.PI / 2).scale(widths[i - 1] / 2)));
				Line ul2 = new Line(p2.plus(new Point(angle2 + Math.PI / 2).scale(widths[i] / 2)),
						p3.plus(new Point(angle2 + Math.PI / 2).scale(widths[i] / 2)));
				// The corner point on each side is where the offset line of the incoming segment
				// meets the offset line of the outgoing one.
				upper.add(ul1.lineIntersection(ul2, true));
				Line ll1 = new Line(p1.plus(new Point(angle1 - Math.PI / 2).scale(widths[i - 1] / 2)),
						p2.plus(new Point(angle1 - Math.PI / 2).scale(widths[i - 1] / 2)));
				Line ll2 = new Line(p2.plus(new Point(angle2 - Math.PI / 2).scale(widths[i] / 2)),
						p3.plus(new Point(angle2 - Math.PI / 2).scale(widths[i] / 2)));
				lower.add(ll1.lineIntersection(ll2, true));
			} else {
				Point p1 = points[i - 1];
				Point p2 = points[i];
				double angle = new Line(p1, p2).angle();
				upper.add(p2.plus(new Point(angle + Math.PI / 2).scale(widths[i - 1] / 2)));
				lower.add(p2.plus(new Point(angle - Math.PI / 2).scale(widths[i - 1] / 2)));
			}
		}
		Collections.reverse(lower);
		upper.addAll(lower);
		return new PolyLine(upper.toArray(new Point[upper.size()])).toAwt(true);
	}
	
	/**
	 * Builds the same closed outline as toAwtOutline, but inner vertices go through
	 * processInnerCorner, which may cut a sharp corner into two points. mitters[i-1] belongs to
	 * inner vertex i and is capped by the widths of both adjoining segments.
	 */
	public Shape toAwtOutlineBevel(double[] widths, double[] mitters) {
		ArrayList<Point> upper = new ArrayList<Point>();
		ArrayList<Point> lower = new ArrayList<Point>();
		for (int i = 0; i < points.length; i++) {
			if (i == 0) {
				Point p1 = points[0];
				Point p2 = points[1];
				double angle = new Line(p1, p2).angle();
				upper.add(p1.plus(new Point(angle + Math.PI / 2).scale(widths[0] / 2)));
				lower.add(p1.plus(new Point(angle - Math.PI / 2).scale(widths[0] / 2)));
			} else if (i < points.length - 1) {
				Point p1 = points[i - 1];
				Point p2 = points[i];
				Point p3 = points[i + 1];
				double width1 = widths[i - 1];
				double width2 = widths[i];
				double mitter = MathUtils.min(mitters[i-1], width1, width2);
				double angle1 = new Line(p1, p2).angle();
				double angle2 = new Line(p2, p3).angle();

				processInnerCorner(upper, p1, p2, p3, angle1, angle2, Math.PI/2, width1, width2, mitter);
				processInnerCorner(lower, p1, p2, p3, angle1, angle2, -Math.PI/2, width1, width2, mitter);
			} else {
				Point p1 = points[i - 1];
				Point p2 = points[i];
				double angle = new Line(p1, p2).angle();
				upper.add(p2.plus(new Point(angle + Math.PI / 2).scale(widths[i - 1] / 2)));
				lower.add(p2.plus(new Point(angle - Math.PI / 2).scale(widths[i - 1] / 2)));
			}
		}

		Collections.reverse(lower);
		upper.addAll(lower);
		return new PolyLine(upper.toArray(new Point[upper.size()])).toAwt(true);
	}

	// Adds the outline point(s) of one side at corner p2; cuts the corner with a bevel when the mitter allows it
	private void processInnerCorner(ArrayList<Point> lower, Point p1, Point p2, Point p3, double angle1, 
			double angle2, double angle, double width1, double width2, double mitter) {
		Line ll1 = new Line(p1.plus(new Point(angle1 + angle).scale(width1 / 2)),
				p2.plus(new Point(angle1 + angle).scale(width1 / 2)));
		Line ll2 = new Line(p2.plus(new Point(angle2 + angle).scale(width2 / 2)),
				p3.plus(new Point(angle2 + angle).scale(width2 / 2)));
		// ints[0] is the parameter of the crossing along ll1; if the offset lines do not cross,
		// nothing is added for this vertex.
		double[] ints = ll1.lineIntersectionT(ll2, true);
		if (ints != null) {
			double lowerInt = ints[0];
			// mitterAngle is the direction of the difference between the incoming and outgoing
			// unit vectors, which bisects the corner.
			double mitterAngle = new Vector(angle1).plus(new Vector(angle2).neg()).angle();
			Line tangentLine = new Line(p2, p2.plus(new Point(mitterAngle + Math.PI / 2).scale(mitter)));
			// The sharp point is kept when no mitter is set, when this side's offset points away
			// from mitterAngle (the side where no spike forms), or when the sharp point lies
			// within mitter of the line through p2 perpendicular to mitterAngle.
			if (mitter == 0 || new Vector(angle1 + angle ).sprod(new Vector(mitterAngle)) < 0 
				|| tangentLine.distance(ll1.getPoint(lowerInt), true).getDistance() < mitter) {
				lower.add(ll1.getPoint(lowerInt));
			} else {
				// Otherwise the corner is cut by a line perpendicular to mitterAngle at distance
				// mitter from p2, and both offset lines are clipped against it.
				Point mitterPoint = new Point(mitterAngle).scale(mitter).plus(p2);
				Line mitterLine = new Line(mitterPoint, mitterPoint.plus(new Point(mitterAngle + Math.PI/2).scale(mitter)));
				lower.add(ll1.lineIntersection(mitterLine, true));
				lower.add(ll2.lineIntersection(mitterLine, true));
			}
		}
	}

	public Point getPoint(int i) {
		return points[i];
	}

	@Override
	public PolyLine move(Point offset) {
		Point[] points = new Point[this.points.length];
		for (int i = 0; i < points.length; i++) {
			points[i] = this.points[i].plus(offset);
		}
		return new PolyLine(closed, points);
	}

	@Override
	public PolyLine rotate(Point center, double angle) {
		Point[] points = new Point[this.points.length];
		for (int i = 0; i < points.length; i++) {
			points[i] = this.points[i].rotate(center, angle);
		}
		return new PolyLine(closed, points);
	}

	@Override
	public PolyLine scale(double scale) {
		Point[] points = new Point[this.points.length];
		for (int i = 0; i < points.length; i++) {
			points[i] = this.points[i].scale(scale);
		}
		return new PolyLine(closed, points);
	}

	@Override
	public PolyLine scale(Size scale) {
		Point[] points = new Point[this.points.length];
		for (int i = 0; i < points.length; i++) {
			points[i] = this.points[i].scale(scale);
		}
		return new PolyLine(closed, points);
	}

	/**
	 * With full set, a point inside the shape has distance 0. The position is the index of the
	 * nearest segment plus the parameter along it, divided by the segment count. For example, with
	 * 3 open points (2 segments), a nearest hit halfway along segment 1 gives (1+0.5)/2 = 0.75.
	 */
	public Distance distance(Point point, boolean full) {
		if (full && contains(point))
			return new Distance(0, Double.NaN);
		Distance best = new Distance(Double.MAX_VALUE, Double.NaN);
		int upper = closed ? points.length : points.length - 1;
		for (int i = 0; i < upper; i++) {
			Distance d = new Line(points[i], points[(i + 1) % points.length])
					.conDistance(point);
			if (d.getDistance() < best.getDistance()) {
				best = new Distance(d.getDistance(), (i + d.getPosition())
						/ upper);
			}
		}
		return best;
	}

	@Override
	public Distance conDistance(Point point) {
		return distance(point, false);
	}

	@Override
	public double distance(Point point) {
		return conDistance(point).getDistance();
	}

	@Override
	public Rectangle getBoundingRect(boolean ctrlPoints) {
		return new Rectangle(points);
	}

	@Override
	public Shape toAwt() {
		// Coordinates are narrowed to float for GeneralPath.
		GeneralPath path = new GeneralPath();
		path.moveTo((float) points[0].getX(), (float) points[0].getY());
		for (int i = 1; i < points.length; i++) {
			path.lineTo((float) points[i].getX(), (float) points[i].getY());
		}
		if (closed) {
			path.closePath();
		}
		return path;
	}

	/**
	 * Ignores the closed field; the caller decides whether the path is closed.
	 */
	public Shape toAwt(boolean close) {
		GeneralPath path = new GeneralPath();
		path.moveTo((float) points[0].getX(), (float) points[0].getY());
		for (int i = 1; i < points.length; i++) {
			path.lineTo((float) points[i].getX(), (float) points[i].getY());
		}
		if (close) {
			path.closePath();
		}
		return path;
	}

	public PolyLine mirrorX() {
		Point[] points = new Point[this.points.length];
		for (int i = 0; i < points.length; i++) {
			points[i] = this.points[i].mirrorX();
		}
		return new PolyLine(closed, points);
	}

	public PolyLine mirrorY() {
		Point[] points = new Point[this.points.length];
		for (int i = 0; i < points.length; i++) {
			points[i] = this.points[i].mirrorY();
		}
		return new PolyLine(closed, points);
	}

	// Ray casting: counts edge crossings of a ray from p towards +x
	public boolean contains(Point p) {
		// The edge from the last point back to the first is always tested, so the point list is
		// treated as a closed ring.
		int intersectCount = 0;
		for (int i = 0; i < points.length; i++) {
			Point a = points[i];
			Point b = points[(i + 1) % points.length];
			// The half-open comparison counts a vertex lying exactly at p's height only once and
			// skips horizontal edges, so the division below never divides by zero.
			if ((a.getY() > p.getY()) != (b.getY() > p.getY())) {
				// An edge lying entirely to the right of p must cross the ray, so no intersection
				// x is computed for it.
				if (a.getX() > p.getX() && b.getX() > p.getX()) {
					intersectCount++;
				} else if (a.getX() < p.getX() && b.getX() < p.getX()) {
				} else {
					double ix = a.getX() + (p.getY() - a.getY())
							* (b.getX() - a.getX()) / (b.getY() - a.getY());
					if (ix > p.getX()) {
						intersectCount++;
					}
				}
				
			}
		}
		// An odd number of crossings means p is inside.
		return (intersectCount & 1) == 1;
	}

	public Point[] lineIntersection(Line line) {
		ArrayList<Point> list = new ArrayList<Point>();
		// Every edge is tested, and the one from the last point back to the first when closed.
		int upper = closed ? points.length : points.length - 1;
		for (int i = 0; i < upper; i++) {
			Point intersection = line.lineIntersection(new Line(points[i], points[(i + 1)
					% points.length]));
			if (intersection != null)
				list.add(intersection);
		}
		return list.toArray(new Point[list.size()]);
	}

	@Override
	public Iterator<Point> iterator() {
		return Arrays.asList(points).iterator();
	}

	public int size() {
		return points.length;
	}

	public Line getLine(int i) {
		// Index wraps, so for the last point the edge returned runs back to the first point.
		return new Line(points[i], points[(i + 1) % points.length]);
	}

	@Override
	public CanonicalConnector toCannonicalView() {
		// Each segment becomes a Line, and delta = 1/size gives every segment an equal share of t.
		// For example, 4 segments give delta 0.25.
		int size = closed?points.length:points.length-1;
		IConnectorShape[] segments = new IConnectorShape[size];
		double delta = 1.0/size;
		double[] nodes = ArrayUtils.createDoubleSeries(delta, delta, size-1); 
		for(int i=0;i<size;i++) {
			segments[i] = new Line(points[i], points[(i+1)%points.length]);
		}
		return new CanonicalConnector(segments, nodes);
	}

	@Override
	public Point getPoint(double t) {
		if (closed) { throw new UnsupportedOperationException(); }
		// For example, with 5 points and t=0.6, scaled is 2.4, so the result lies 0.4 of the way
		// along segment 2. At t=1 the modulo wraps the index to the first point, and the local
		// parameter 0 yields the last point.
		double scaled = t*(points.length-1);
		int index = MathUtils.floor(scaled);
		Line line = new Line(points[index], points[(index+1)%points.length]);
		return line.getPoint(scaled-index);
	}

	@Override
	public double getTangentAngle(double t) {
		if (closed) { throw new UnsupportedOperationException(); }
		// Uses ceil with a minimum of 1, so t=0 takes the first segment. With 5 points, t=0.6
		// gives index 3, the segment from point 2 to point 3.
		int index = Math.max(1, MathUtils.ceil(t*(points.length-1)));
		return new Line(points[index-1], points[index]).angle();
	}

	@Override
	public IConnectorShape getSubsegment(double t0, double t1) {
		int size = this.points.length - 1;
		// For example, with 5 points, t0=0.3 and t1=0.7 give indexFrom 1 and indexTo 3. The result
		// holds getPoint(0.3), point 2 and getPoint(0.7), and it is always open.
		int indexFrom = MathUtils.floor(t0 * size);
		int indexTo = MathUtils.ceil(t1 * size);
		Point[] points = new Point[indexTo - indexFrom + 1];
		points[0] = getPoint(t0);
		points[points.length - 1] = getPoint(t1);
		for (int i = 1; i < points.length - 1; i++) {
			points[i] = this.points[i + indexFrom];
		}
		return new PolyLine(points);
	}


	@Override
	public Vector getTangent(double t) {
		// At t=1 the index is pulled back to the last segment. A negative t gives a negative index
		// and returns the zero vector.
		int index = MathUtils.floor(t * (points.length - 1));
		if (index == points.length - 1) {
			index = points.length - 2;
			t = 0;
		}
		if (index < 0) { return Vector.ZERO; }
		return new Line(points[index], points[(index + 1) % points.length]).getVector();
	}

	@Override
	public double[] pointsOfDistance(double t, double dist) {
		return CanonicalConnector.pointsOfDistance(this, t, dist);
	}

	@Override
	public PolyLine transform(AffineTransform t) {
		return new PolyLine(closed, Point.transform(points, t));
	}

	@Override
	public PolyLine clone() {
		try {
			return (PolyLine) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/**
	 * True as soon as any vertex of second lies inside this shape; edges of second that cross this
	 * shape with no vertex inside do not count.
	 */
	public boolean contains(PolyLine second) {
		for (Point p : second) {
			if (this.contains(p))
				return true;
		}
		return false;
	}
}
