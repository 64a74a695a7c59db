/*
 * Represents an elliptical arc by its center, radii, start angle and signed extent in radians,
 * with angles growing counter-clockwise on screen as in Arc2D. Most geometric queries convert the
 * arc with toCannonicalView into Bezier segments of at most a quarter turn each and delegate to
 * that chain. scale, move, reverse, and rotate for equal radii return new Arc instances instead.
 */
package org.jallerex.utils.geom.geom2d;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;

import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.lang.SingularityException;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.math.SleSolver;

public class Arc implements IConnectorShape {
	private Point center;
	private Size radii;
	private double angleFrom;
	private double extent;
	
	public Arc(Point center, double radius, double angleFrom, double extent) {
		this(center, new Size(radius, radius), angleFrom, extent);
	}
	
	/**
	 * Only the start angle is normalized; the extent is stored as given. For example, a start of 4
	 * becomes about -2.28.
	 */
	public Arc(Point center, Size radii, double angleFrom, double extent) {
		this.center = center;
		this.radii = radii;
		this.angleFrom = angleFrom;
		
		// keep the start angle within [-PI, PI]
		while(this.angleFrom > Math.PI) this.angleFrom -= Math.PI * 2;
		while(this.angleFrom < -Math.PI) this.angleFrom += Math.PI * 2;

		this.extent = extent;
	}
	
	/**
	 * Fits the circle through the three points and throws IllegalArgumentException when no center
	 * can be solved.
	 */
	public Arc(Point from, Point mid, Point to) {
		center = calculateCenter(from, mid, to);
		if(center == null)
			throw new IllegalArgumentException("linear points");
		
		Line lFrom = new Line(center, from);
		Line lTo = new Line(center, to);
		Line lMid = new Line(center, mid);

		radii = new Size(lFrom.length(), lFrom.length());
		
		// Negating dy makes angles grow counter-clockwise on screen, where y points down.
		double angleFrom = Math.atan2(-lFrom.dy(), lFrom.dx());
		this.angleFrom = angleFrom;
		
		double angleTo = Math.atan2(-lTo.dy(), lTo.dx());
		double angleMid = Math.atan2(-lMid.dy(), lMid.dx());
		
		// extent must be set before containsAngle runs, because that method reads it. For example,
		// with from at 0, to at PI/2 and mid at PI, the direct sweep of PI/2 misses mid, so extent
		// becomes -3PI/2.
		extent = angleTo - angleFrom;
		
		if(!containsAngle(angleMid)) {
			// go the other way round so the arc passes through mid
			if(extent < 0.0) {
				extent += PI*2;
			} else {
				extent -= PI*2;
			}
		}
	}
	
	/**
	 * Subtracting the circle equations pairwise gives two linear equations in the center
	 * coordinates. Collinear points make that system singular, and the resulting
	 * SingularityException is turned into null.
	 */
	private Point calculateCenter(Point p1, Point p2, Point p3) {
		double X1 = 2*(p1.getX() - p2.getX());
		double Y1 = 2*(p1.getY() - p2.getY());
		double R1 = p1.getX()*p1.getX() - p2.getX()*p2.getX() + p1.getY()*p1.getY() - p2.getY()*p2.getY();
		
		double X2 = 2*(p1.getX() - p3.getX());
		double Y2 = 2*(p1.getY() - p3.getY());
		double R2 = p1.getX()*p1.getX() - p3.getX()*p3.getX() + p1.getY()*p1.getY() - p3.getY()*p3.getY();
		
		try {
			double [] center = new SleSolver(new double[][] {{X1, X2}, {Y1, Y2}}, new double[]{R1, R2}).solve();
			return new Point(center[0], center[1]);
		} catch(SingularityException e) {
			return null;
		}
	}

	public Shape toAwt() {
		return new Arc2D.Double(center.getX()-radii.getWidth(), center.getY()-radii.getHeight(), 
				2*radii.getWidth(), 2*radii.getHeight(), angleFrom*180/PI, extent*180/PI, Arc2D.OPEN); 
	}
	
	public Ellipse getEllipse() {
		return new Ellipse(center, radii);
	}

	public final double getAngleFrom() {
		return angleFrom;
	}
	
	public final double getExtent() {
		return extent;
	}
	
	public final Point getCenter() {
		return center;
	}

	/**
	 * Builds the swept range from whichever end is lower and also tries angle shifted by 2PI when
	 * the range crosses PI or -PI. For example, a start of 3 and extent 1 give [3, 4], and -3
	 * matches as about 3.28.
	 */
	public boolean containsAngle(double angle) {
		double from, to;
		if(extent > 0) {
			from = angleFrom;
			to = angleFrom + extent;
		} else {
			from = angleFrom + extent;
			to = angleFrom;
		}
		
		if(from <= angle && angle <= to) return true;
		
		if(to > PI) {
			return from <= angle+2*PI && angle+2*PI<=to;
		} else if(from < -PI) {
			return from <= angle-2*PI && angle-2*PI<=to;
		}
		return false;
	}
	
	/**
	 * Starts at the old end and sweeps backwards, so the same points are traced in the opposite
	 * direction.
	 */
	public Arc reverse() {
		return new Arc(center, radii, angleFrom + extent, -extent);
	}
	
	public Arc scale(double scale) {
		return new Arc(center.scale(scale), radii.scale(scale), angleFrom, extent);
	}
	
	/**
	 * A negative width reflects the start angle about the vertical axis and a negative height
	 * about the horizontal axis. Each reflection flips the sweep direction, and the radii use the
	 * absolute scale.
	 */
	public Arc scale(Size scale) {
		double angleFrom = this.angleFrom, extent = this.extent;
		if(scale.getWidth() < 0) {
			if(angleFrom < PI) 
				angleFrom = PI - angleFrom;
			else 
				angleFrom = PI*3 - angleFrom;
			extent = -extent;
		}
		if(scale.getHeight() < 0) {
			angleFrom = -angleFrom;
			extent = -extent;
		}
		return new Arc(center.scale(scale), radii.scale(scale.abs()), angleFrom, extent);
	}

	public Arc move(Point offset) {
		return new Arc(center.plus(offset), radii, angleFrom, extent);
	}

	public IConnectorShape rotate(Point center, double angle) {
		// A non-circular arc cannot be rotated by shifting its start angle alone, so it goes
		// through the Bezier form.
		if(radii.getWidth() != radii.getHeight()) return toCannonicalView().rotate(center, angle);
		return new Arc(this.center.rotate(center, angle), radii, this.angleFrom-angle, extent);
	}
	
	public Distance conDistance(Point point) {
		return toCannonicalView().conDistance(point);
	}

	public double distance(Point point) {
		return conDistance(point).getDistance();
	}

	public double[] pointsOfDistance(double t, double dist) {
		return CanonicalConnector.pointsOfDistance(this, t, dist);
	}

	public Point getPoint(double edge) {
		return toCannonicalView().getPoint(edge);
	}

	public Rectangle getBoundingRect(boolean strict) {
		return toCannonicalView().getBoundingRect(false);
	}

	public double getTangentAngle(double edge) {
		throw new NotImplementedException();
	}

	public IConnectorShape getSubsegment(double edge1, double edge2) {
		return toCannonicalView().getSubsegment(edge1, edge2);
	}

	public Vector getTangent(double edge) {
		return toCannonicalView().getTangent(edge);
	}

	private static final double ONE_MINUS_COS_ANGLE = 1 - Math.cos(Math.PI/4);
	private static final double TAN_ANGLE = Math.tan(Math.PI/4);
	private static final double CV_DIVISOR = Math.sqrt(1 + TAN_ANGLE*TAN_ANGLE) - 1 + ONE_MINUS_COS_ANGLE;
	/**
	 * cv works out to about 0.5523, the control distance that makes QUADRANT1 approximate a unit
	 * quarter circle from (1,0) to (0,1).
	 */
	public static final double cv = 4.0/3 * ONE_MINUS_COS_ANGLE * TAN_ANGLE / CV_DIVISOR;
	public static final Bezier QUADRANT1 = new Bezier(new Point(1, 0), new Point(1, cv), new Point(cv, 1), new Point(0, 1));
	
	// control point distance for a bezier approximating an arc of the given angle
	private static double btan(double increment) {
		// For a quarter turn this gives the same value as cv, about 0.5523.
		increment /= 2.0;
		return 4.0/3.0*sin(increment)/(1+cos(increment));
	}

	public CanonicalConnector toCannonicalView() {		
		CompoundConnector con = new CompoundConnector();

		final double aextent = Math.abs(extent);
		
		// Each segment covers at most PI/2. For example, an extent of 3 gives 2 segments of 1.5
		// each, and an extent of 0 still gives one segment.
		final int segments = Math.max(1, MathUtils.ceil(aextent/(Math.PI/2)));
		final double increment = extent / segments;
		final double cv = btan(increment);
		for ( int i = 0; i < segments; i++ ) {
			double angle = angleFrom + (increment * i);
			double nextAngle = angle + increment;
			// Endpoints get y negated to match the screen-flipped angles. Each inner control point
			// is offset perpendicular to its endpoint by cv, and the curve is then scaled by radii
			// and moved to center.
			Point ps = new Point(angle).scale(1, -1);
			Point pe = new Point(nextAngle).scale(1, -1);
			Bezier segment = new Bezier(
										ps,
										ps.plus(ps.rotate90(-1).scale(cv)),
										pe.plus(pe.rotate90(1).scale(cv)),
										pe)
						.scale(radii)
						.move(center);
			
			con.add(segment);
		}
		return con.toCannonicalView();
	}
	
	public Arc clone() {
		try {
			return (Arc) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	@Override
	public IConnectorShape transform(AffineTransform t) {
		return toCannonicalView().transform(t);
	}
}
