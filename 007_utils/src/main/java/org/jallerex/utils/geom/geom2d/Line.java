/*
 * Represents a straight segment from p1 to p2 with parameter t running from 0 at p1 to 1 at p2. It
 * serves both as a standalone shape and as a connector segment. Transforms return new Lines built
 * from transformed end points. The distance queries rotate the point into the line's own frame,
 * and the intersection code solves both lines' parametric equations. Conversions to and from the
 * Ax+By+C=0 form and to parameters divide by the larger coordinate component so that the divisor
 * stays large.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

public class Line implements IShape2D, IConnectorShape
{
	private Point p1;
	private Point p2;

	public Line(Point p1, Point p2)
	{
		set(p1, p2);
	}

	private void set(Point p1, Point p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	public Line(double x1, double y1, double x2, double y2)
	{
		set(new Point(x1, y1), new Point(x2, y2));
	}
	
	/**
	 * Builds two points on ax+by+c=0 by fixing the coordinate of the smaller coefficient at 0 and
	 * 1 and dividing by the larger one. For example, a=1, b=-1, c=0 takes the else branch and
	 * gives (0,0) and (1,1).
	 */
	public Line(double a, double b, double c)
	{
		if (Math.abs(b) > Math.abs(a))
			set(0, -c / b, 1, -(a + c) / b);
		else
			set(-c / a, 0, -(b + c) / a, 1);
	}

	private void set(double x1, double y1, double x2, double y2)
	{
		set(new Point(x1, y1), new Point(x2, y2));
	}

	public Point getP1()
	{
		return p1;
	}

	public Point getP2()
	{
		return p2;
	}

	public double dx()
	{
		return p2.getX() - p1.getX();
	}

	public double dy()
	{
		return p2.getY() - p1.getY();
	}

	public double length()
	{
		final double dx = dx();
		final double dy = dy();
		return Math.sqrt(dx * dx + dy * dy);
	}

	public double angle()
	{
		return Math.atan2(dy(), dx());
	}

	/**
	 * Gets point at position
	 * @param position 0-p1, 1-p2
	 */
	public Point getPoint(double position)
	{
		return new Point(p1.getX() + dx() * position, p1.getY() + dy() * position);
	}

	@Override
	public String toString()
	{
		return "[" + p1 + "; " + p2 + "]";
	}

	/**
	 * Rotates line around p2, turning direction p2p1 by given angle
	 */
	public Line rotateBySecond(double angle)
	{
		// The direction from p2 to p1 is angle()+PI; the turn is added to it and p1 is rebuilt at
		// the same length. For example, (0,0)-(1,0) turned by PI/2 gives the new p1 (1,-1).
		angle += angle() + Math.PI;
		final double length = length();
		return new Line(p2.plus(new Point(length * Math.cos(angle), length * Math.sin(angle))), p2);
	}

	@Override
	public Line move(Point delta)
	{
		return new Line(p1.plus(delta), p2.plus(delta));
	}

	@Override
	public Shape toAwt()
	{
		return new Line2D.Double(p1.toAwt(), p2.toAwt());
	}
	
	/**
	 * Creates awt line with rounded end points
	 */
	public Shape toAwtRound()
	{
		return new Line2D.Double(p1.toAwtRound(), p2.toAwtRound());
	}

	/**
	 * Deflates line from both sides equally
	 */
	public Line deflate(double delta)
	{
		// Converts the distance to a parameter step taken in from both ends; for example, length
		// 10 with delta 2 keeps t from 0.2 to 0.8. A step above 0.5 would make the ends cross, so
		// null is returned.
		final double deltaNormalized = delta / length();
		if (deltaNormalized > 0.5)
			return null;
		return new Line(getPoint(deltaNormalized), getPoint(1 - deltaNormalized));
	}

	/**
	 * Inflates line from both sides equally
	 */
	public Line inflate(double delta)
	{
		// A negative delta gives a negative step, which never exceeds 0.5, so inflating always
		// returns a longer line.
		return deflate(-delta);
	}

	@Override
	public Line scale(double scale)
	{
		return new Line(p1.scale(scale), p2.scale(scale));
	}
	
	@Override
	public Line scale(Size scale)
	{
		return new Line(p1.scale(scale), p2.scale(scale));
	}

	@Override
	public Distance conDistance(Point point)
	{
		return distance(point, false);
	}
	
	@Override
	public double distance(Point point)
	{
		return conDistance(point).getDistance();
	}

	/**
	 * Finds distance from point to line and position of the nearest point
	 * @param allowOutside
	 *            if true, position is not clamped to the segment
	 */
	public Distance distance(Point point, boolean allowOutside)
	{
		// A zero-length line has no direction, so the distance is measured to the single point and
		// position 0.5 is reported.
		if (p1.equals(p2))
			return new Distance(new Line(p1, point).length(), 0.5);
		final double l1 = this.length();
		final double a1 = this.angle();
		// Rotates the offset from p1 by -angle(), so px becomes the projection along the line and
		// py the perpendicular offset. For example, line (0,0)-(10,0) and point (3,4) give px=3,
		// py=4, which results in Distance(4, 0.3).
		double px = point.getX() - p1.getX();
		double py = point.getY() - p1.getY();
		final double l2 = Math.sqrt(px * px + py * py);
		if (l2 > 1E-6)
		{
			final double a2 = Math.atan2(py, px) - a1;
			px = l2 * Math.cos(a2);
			py = l2 * Math.sin(a2);
		}
		// Outside the segment the nearest point is an end point; for example, point (-3,4) on the
		// same line gives distance 5 at position 0.
		if (allowOutside)
			return new Distance(Math.abs(py), px / l1);
		else if (px < 0)
			return new Distance(new Line(p1, point).length(), 0);
		else if (px > l1)
			return new Distance(new Line(p2, point).length(), 1);
		else
			return new Distance(Math.abs(py), px / l1);
	}

	@Override
	public Rectangle getBoundingRect(boolean ctrlPoints)
	{
		return new Rectangle(p1, p2).normalize();
	}

	/**
	 * Gets points at given positions
	 */
	public Point[] intersection(double[] t)
	{
		final Point[] points = new Point[t.length];
		for (int i = 0; i < t.length; i++)
			points[i] = getPoint(t[i]);
		return points;
	}

	public Point lineIntersection(Line line)
	{
		return lineIntersection(line, false);
	}
	
	public Point lineIntersection(Line line, boolean allowOutside)
	{
		final double[] pq = lineIntersectionT(line, allowOutside);
		return pq != null ? getPoint(pq[0]) : null;
	}

	public double[] lineIntersectionT(Line line)
	{
		return lineIntersectionT(line, false);
	}
	
	public double[][] lineBezierIntersectionT(Bezier bezier)
	{
		// Swaps the two entries of each pair in place, reversing the order the Bezier call
		// returned them in; the array from that call is modified and returned.
		final double[][] list = bezier.bezierLineIntersectionT(this);
		for (final double[] i: list)
		{
			final double a = i[0];
			i[0] = i[1];
			i[1] = a;
		}
		return list;
	}

	/**
	 * Finds points of intersection of this class with line
	 * @return p - this, q - @param line
	 */
	public double[] lineIntersectionT(Line line, boolean allowOutside)
	{
		if (this == null || line == null)
			return null;
		final double X1A;
		double X1D;
		final double Y1A;
		double Y1D;
		final double X2A;
		final double X2D;
		final double Y2A;
		final double Y2D;
		// If this line is steeper than it is wide, x and y are swapped for both lines. The
		// parameters stay the same, and X1D becomes the larger component, which is then used as
		// the divisor for p.
		if (Math.abs(Y1D = this.getP2().getY() - this.getP1().getY()) > Math.abs(X1D = this.getP2().getX() - this.getP1().getX()))
		{
			X1A = this.getP1().getY();
			Y1A = this.getP1().getX();
			X2A = line.getP1().getY();
			Y2A = line.getP1().getX();
			X1D = this.getP2().getY() - this.getP1().getY();
			Y1D = this.getP2().getX() - this.getP1().getX();
			X2D = line.getP2().getY() - line.getP1().getY();
			Y2D = line.getP2().getX() - line.getP1().getX();
		} else
		{
			X1A = this.getP1().getX();
			Y1A = this.getP1().getY();
			X2A = line.getP1().getX();
			Y2A = line.getP1().getY();
			X1D = this.getP2().getX() - this.getP1().getX();
			Y1D = this.getP2().getY() - this.getP1().getY();
			X2D = line.getP2().getX() - line.getP1().getX();
			Y2D = line.getP2().getY() - line.getP1().getY();
		}
		if (Math.abs(X1D) == 0)
			return null;
		// The cross product of the two directions; near zero means the lines are parallel, and
		// null is returned.
		final double denom = X1D * Y2D - X2D * Y1D;
		if (Math.abs(denom) < 1E-6)
			return null;
		// Solves X1A+p*X1D = X2A+q*X2D together with the y equation. For example, this (0,0)-(2,0)
		// and line (1,-1)-(1,1) give denom 4, q=0.5 and then p=0.5.
		final double q = (X1D * (Y1A - Y2A) + Y1D * (X2A - X1A)) / denom;
		if (!allowOutside && !inRange(q))
			return null;
		// Gets p back from the x equation once q is known.
		final double p = (X2A - X1A + q * X2D) / X1D;
		if (!allowOutside && !inRange(p))
			return null;

		return new double[] {p, q};
	}

	private boolean inRange(double p)
	{
		return p >= 0 && p <= 1;
	}

	@Override
	public Line rotate(Point center, double angle)
	{
		return new Line(p1.rotate(center, angle), p2.rotate(center, angle));
	}

	@Override
	public double getTangentAngle(double t)
	{
		// A line has the same tangent everywhere, so t is ignored. getTangent returns the full
		// p1-to-p2 vector, not a unit vector.
		return angle();
	}
	
	@Override
	public Vector getTangent(double t)
	{
		return getVector();
	}

	public Vector getVector()
	{
		return new Vector(p2.getX() - p1.getX(), p2.getY() - p1.getY());
	}

	@Override
	public Line getSubsegment(double t0, double t1)
	{
		return new Line(getPoint(t0), getPoint(t1));
	}

	public Line swap()
	{
		return new Line(p2, p1);
	}

	@Override
	public CanonicalConnector toCannonicalView()
	{
		return new CanonicalConnector(this);
	}

	@Override
	public double[] pointsOfDistance(double t, double dist)
	{
		// For example, length 10, t=0.5 and dist 2 give {0.7, 0.3}. With t=0.9, 1.1 falls outside
		// [0,1], so only {0.7} is returned. When neither is in range the result is null.
		final double ndist = dist / length(); // convert distance to t
		final double t1 = t + ndist; // sum it to this t
		final double t2 = t - ndist; // subtract it from this t
		if (inRange(t1) && inRange(t2))
			return new double[] { t1, t2 };
		else if (inRange(t1))
			return new double[] { t1 };
		else if (inRange(t2))
			return new double[] { t2 };
		else
			return null;
	}

	@Override
	public Line transform(AffineTransform t)
	{
		return new Line(
			p1.transform(t),
			p2.transform(t)
		);
	}
	
	@Override
	public Line clone()
	{
		try
		{
			// Object.clone makes a shallow copy, so the clone shares the same Point objects as the
			// original.
			return (Line) super.clone();
		} catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}
	
	/**
	 * Gets A, B, C that represents line in form Ax + By + C = 0
	 * @return array of A, B, C
	 */
	public double[] getCoeffs()
	{
		// A=dy, B=-dx and C chosen so that p1 satisfies the equation; for example, (0,0)-(1,1)
		// gives {1, -1, 0}.
		final Vector v = getVector();
		return new double[] {v.getDy(), -v.getDx(), p1.getY() * v.getDx() - p1.getX() * v.getDy()};
	}

	public double getParameter(Point point)
	{
		// Reverses getPoint along the larger component to avoid dividing by a small value. This
		// assumes the point lies on the line; otherwise the other axis is ignored.
		final Vector v = getVector();
		if (Math.abs(v.getDx()) > Math.abs(v.getDy()))
			return (point.getX() - p1.getX()) / v.getDx();
		else
			return (point.getY() - p1.getY()) / v.getDy();
	}
}
