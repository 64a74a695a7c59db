/*
 * Represents a quadratic Bézier curve from p1 to p2 that bends toward control point c, and answers
 * geometric queries on it. Points and tangents come from the Bernstein form and its derivative.
 * Bounding boxes add the interior x and y extremes, and distance and canonical-view queries go
 * through an equivalent cubic Bezier. Line intersections solve a quadratic in t. Quad-quad
 * intersections recursively halve QuadSegment parameter ranges, prune pairs whose convex hulls
 * cannot meet, and intersect chords once ranges are small. Intersection results are rows of
 * {parameter on first shape, parameter on second shape}.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Arrays;

import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.math.CubicSolver;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.math.QeSolver;

public class Quad implements IConnectorShape {
	
	private Point p1;
	private Point c;
	private Point p2;
	
	public Quad(Point... points) {
		// Needs at least three points (start, control, end); any extra points are ignored.
		p1=points[0];
		c=points[1];
		p2=points[2];
	}
	
	public Quad(Point p1,Vector t1,Vector t2,Point p2) {
		this.p1=p1;
		// The control point is where the start tangent ray from p1 meets the line back from p2
		// along t2.
		c = new Line(p1,p1.plus(t1)).lineIntersection(new Line(p2,p2.minus(t2)), true);
		// With c at the chord midpoint the curve reduces to the straight segment p1(1-t)+p2·t.
		if (c==null) c = new Line(p1,p2).getPoint(0.5);
		this.p2=p2;
	}
	
	@Override
	public Quad move(Point delta) {
		return new Quad(p1.plus(delta),c.plus(delta),p2.plus(delta));
	}
	
	@Override
	public Shape toAwt() {
		return new QuadCurve2D.Double(p1.getX(),p1.getY(),c.getX(),c.getY(),p2.getX(),p2.getY());
	}
	
	@Override
	public Quad scale(double scale) {
		return new Quad(p1.scale(scale),c.scale(scale),p2.scale(scale));
	}
	
	@Override
	public Quad scale(Size scale) {
		return new Quad(p1.scale(scale),c.scale(scale),p2.scale(scale));
	}
	
	@Override
	public Point getPoint(double t) {
		// Example: t=0.5 gives 0.25·p1 + 0.5·c + 0.25·p2.
		return p1.scale(MathUtils.sqr(1-t)).plus(c.scale(2*(1-t)*t)).plus(p2.scale(MathUtils.sqr(t)));
	}
	
	public Point[] getXExtremes() {
		// x(t)'=2*(p1.x-C.x)*(1-t)+2*(C.x-p2.x)*t
		// x(t)'=2*(p1.x-C.x)-2*t*(p1.x-2*C.x+p2.x) 
		// t == 2*(p1.x-C.x)/(2*p1.x-4*C.x+2*p2.x)
		double denom=(2 * p1.getX() - 4 * c.getX() + 2 * p2.getX());
		// A near-zero denominator means x'(t) does not depend on t, so there is no isolated
		// turning point to report.
		if (Math.abs(denom)<1e-14) return new Point[0];
		double t = 2 * (p1.getX() - c.getX()) / denom;
		// Only strictly interior turning points are kept; the endpoints are added separately by
		// getBoundingRect. Example: x values 0, 2, 0 give denom -8 and t=0.5, so the extreme has
		// x=1.
		if (0<t && t<1) {
			return new Point[] { getPoint(t) };
		}
		return new Point[0];
	}

	public Point[] getYExtremes() {
		// y(t)'=2*(p1.y-C.y)*(1-t)+2*(C.y-p2.y)*t
		// y(t)'=2*(p1.y-C.y)-2*t*(p1.y-2*C.y+p2.y) 
		// t == 2*(p1.y-C.y)/(2*p1.y-4*C.y+2*p2.y)
		double denom=(2 * p1.getY() - 4 * c.getY() + 2 * p2.getY());
		if (Math.abs(denom)<1e-14) return new Point[0];
		
		double t = 2 * (p1.getY() - c.getY()) / denom;
		if (0<t && t<1) {
			return new Point[] { getPoint(t) };
		}
		return new Point[0];
	}
	
	@Override
	public Rectangle getBoundingRect(boolean ctrlPoints) {
		ArrayList<Point> list = new ArrayList<>();
		list.add(p1);
		list.add(p2);
		if (ctrlPoints) list.add(c);
		// The curve can bulge past its endpoints, so the axis extremes are needed for a tight box;
		// c itself is only added on request.
		list.addAll(Arrays.asList(getXExtremes()));
		list.addAll(Arrays.asList(getYExtremes()));
		return new Rectangle(list.toArray(new Point[list.size()]));
	}
	
	@Override
	public double getTangentAngle(double t) {
		return getTangent(t).angle();
	}
	
	@Override
	public IConnectorShape rotate(Point center, double angle) {
		throw new NotImplementedException();
	}
	@Override
	public Distance conDistance(Point point) {
		return toBezier().conDistance(point);
	}
	
	@Override
	public IConnectorShape getSubsegment(double t0, double t1) {
		// For a quadratic, the control point of the piece [t0,t1] is B(t0) + (t1-t0)/2·B'(t0). For
		// [0,1] this gives p1 + (c-p1) = c, which reproduces the original curve.
		double scale = (t1-t0)/2;
		Point p = getPoint(t0);
		return new Quad(p,p.plus(getTangent(t0).scale(scale)),getPoint(t1));
	}
	
	@Override
	public Vector getTangent(double t) {
		//x'(t)/2=t*(p1.x-2*C.x+p2.x)-p1.x+C.x
		double dx = t * (p1.getX() - 2 * c.getX() + p2.getX()) - p1.getX() + c.getX();
		double dy = t * (p1.getY() - 2 * c.getY() + p2.getY()) - p1.getY() + c.getY();
		return new Vector(dx, dy).scale(2);
	}
	
	@Override
	public CanonicalConnector toCannonicalView() {
		return toBezier().toCannonicalView();
	}
	
	public Point[] getPoints() { return new Point[] {p1,c,p2}; }
	
	public Bezier toBezier() {
		// Degree elevation: the cubic controls p1+B'(0)/3 and p2-B'(1)/3 equal p1+2/3(c-p1) and
		// p2+2/3(c-p2), which trace the same curve.
		return new Bezier(p1,
				p1.plus(getTangent(0).scale(1/3.)),p2.minus(getTangent(1).scale(1/3.)),
				p2
		);
	}
	@Override
	public double[] pointsOfDistance(double t,double dist) {
		return CanonicalConnector.pointsOfDistance(this,t,dist);
	}
	@Override
	public Quad transform(AffineTransform t) {
		return new Quad(p1.transform(t),c.transform(t),p2.transform(t));
	}
	
	public Point getP1() {
		return p1;
	}
	public Point getP2() {
		return p2;
	}
	public Point getC() {
		return c;
	}
	
	@Override
	public Quad clone() {
		try {
			// super.clone copies the field references, so the clone shares the Point objects.
			return (Quad)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
	
	@Override
	public double distance(Point point) {
		// The nearest point is either an endpoint or an interior foot point where
		// (B(t)-q)·B'(t)=0.
		double dist=Math.min(point.distance(p1), point.distance(p2));
		double[] ps = getPerpPoints(point);
		for (double t:ps) {
			// Written as a negated range test so that NaN roots are also skipped.
			if (!(t>=0 && t<=1)) continue;
			dist=Math.min(dist,point.distance(getPoint(t)));
		}
		return dist;
	}

	private double[] getPerpPoints(Point q) {
		
		// Per axis, B(t)-q = a·t² + b·t + c, and B'(t)/2 = d·t + e (d equals a). Their dot product
		// is the cubic with coefficients A..D below.
		double ax=p1.getX()-2*c.getX()+p2.getX();
		double bx=2*c.getX()-2*p1.getX();
		double cx=p1.getX()-q.getX();
		
		double dx=p1.getX()-2*c.getX()+p2.getX();
		double ex=c.getX()-p1.getX();
		
		double ay=p1.getY()-2*c.getY()+p2.getY();
		double by=2*c.getY()-2*p1.getY();
		double cy=p1.getY()-q.getY();
		
		double dy=p1.getY()-2*c.getY()+p2.getY();
		double ey=c.getY()-p1.getY();
		
		// (a,b,c)*(d,e) for A3,A2,A1,A0
		double A=ax*dx+ay*dy;
		double B=ax*ex+bx*dx+ay*ey+by*dy;
		double C=bx*ex+cx*dx+by*ey+cy*dy;
		double D=cx*ex+cy*ey;
		
		return new CubicSolver(A, B, C, D).solve();
	}
	
	public double[][] quadLineIntersectionT(Line line) {
		double[] coeffs = line.getCoeffs();
		// Substituting B(t) into coeffs[0]·x + coeffs[1]·y + coeffs[2] gives a·t² + b·t + c.
		double a=coeffs[0]*(p1.getX()-2*c.getX()+p2.getX())+coeffs[1]*(p1.getY()-2*c.getY()+p2.getY());
		double b=coeffs[0]*(2*c.getX()-2*p1.getX())+coeffs[1]*(2*c.getY()-2*p1.getY());
		// From here on, the local c shadows the control-point field; getPoint below still reads
		// the field.
		double c=coeffs[0]*p1.getX()+coeffs[1]*p1.getY()+coeffs[2];
		double[] ts = new QeSolver(a, b, c).solve();
	
		ArrayList<double[]> list = new ArrayList<>();
		for (double t:ts) {
			if (t<0 || t>1) continue;
			// A root counts only if the hit also lies within the line's own parameter range [0,1].
			// Each row is {curve t, line t}.
			double lt=line.getParameter(getPoint(t));
			if (lt<0 || lt>1) continue;
			list.add(new double[] {t,lt});
		}
		return  list.toArray(new double[list.size()][]);
	}
	
	public double[][] quadQuadIntersectionT(Quad peer) {
		ArrayList<double[]> intersections = new ArrayList<>();
		// peer.new binds the second segment to peer, so in every recursive call s1 ranges over
		// this curve and s2 over peer.
		quadQuadIntersection(
				new QuadSegment(0, 1),
				peer.new QuadSegment(0, 1), 
				intersections
		);
		return intersections.toArray(new double[intersections.size()][]);
	}
	
	private void quadQuadIntersection(QuadSegment s1,QuadSegment s2,ArrayList<double[]> intersections) {
		// A range is treated as nearly straight once its chord is shorter than 0.1 and its span is
		// below 0.5; the root span of 1 must be split at least once.
		boolean small1 = s1.getLength()<0.1 && s1.to-s1.from<0.5;
		boolean small2 = s2.getLength()<0.1 && s2.to-s2.from<0.5;
		if (small1 && small2) {
			// Both ranges are approximated by chords, and the local chord parameters are mapped
			// back via toGlobal. Example: range [0.5,0.75] with local 0.4 maps to 0.6.
			double[] pq = s1.getLine().lineIntersectionT(s2.getLine(), false);
			if (pq!=null) {
				pq[0]=s1.toGlobal(pq[0]);
				pq[1]=s2.toGlobal(pq[1]);
				intersections.add(pq);
			}
		} else if (small1) {
			ArrayList<double[]> localIntersections = new ArrayList<>();
			// This intersects peer's sub-curve with this curve's chord, which yields {peer t,
			// chord t}. The loop reorders each row to {this t, peer t}.
			quadLineIntersection(s2, localIntersections,s1.getLine());
			for (double[] i:localIntersections) {
				double a = s1.toGlobal(i[1]);
				i[1]=i[0];
				i[0]=a;
			}
			intersections.addAll(localIntersections);
		} else if (small2) {
			ArrayList<double[]> localIntersections = new ArrayList<>();
			quadLineIntersection(s1, localIntersections,s2.getLine());
			for (double[] i:localIntersections) i[1] = s2.toGlobal(i[1]);
			intersections.addAll(localIntersections);
		} else {
			// Pairs whose hulls cannot meet are dropped; otherwise both ranges are halved and all
			// four pairings are searched.
			if (s1.maybeIntersects(s2)) {
				QuadSegment s1a = s1.firstChild();
				QuadSegment s1b = s1.secondChild();
				QuadSegment s2a = s2.firstChild();
				QuadSegment s2b = s2.secondChild();
				quadQuadIntersection(s1a, s2a, intersections);
				quadQuadIntersection(s1a, s2b, intersections);
				quadQuadIntersection(s1b, s2a, intersections);
				quadQuadIntersection(s1b, s2b, intersections);
			}
		}
	}
	
	private void quadLineIntersection(QuadSegment seg,ArrayList<double[]> list, Line line) {
		// The sub-curve's local t is rescaled to this range; the line parameter is left local.
		double[][] t = seg.getSegment().quadLineIntersectionT(line);
		for (double[] x:t) {
			x[0] = seg.toGlobal(x[0]);
			list.add(x);
		}
	}
	/**
	 * Represents the parameter range [from,to] of the enclosing curve. It lazily caches its hull
	 * and chord length.
	 */
	public class QuadSegment {
		private double from;
		private double to;
		private PolyLine hull;
		/**
		 * A value of 0 means "not computed yet", so a zero-length chord is measured again on every
		 * call.
		 */
		private double length;
		public QuadSegment(double from, double to) {
			this.from = from;
			this.to = to;
		}
		
		public double getFrom() { return from; }
		
		public double getTo() {
			return to;
		}
		
		public double getMid() {
			return (from+to)/2;
		}
		
		public QuadSegment firstChild() {
			return new QuadSegment(from,getMid());
		}
		
		public QuadSegment secondChild() {
			return new QuadSegment(getMid(),to);
		}
		
		public double getLowerEstimate(Point p) {
			return convexHull().distance(p, true).getDistance();
		}
		
		public PolyLine convexHull() {
			if (hull==null) {
				// The sub-curve lies inside the hull of its three control points, so this hull is
				// a conservative bound.
				hull=new PolyLine(true,Utils2D.convexHull(getSegment().getPoints()));
			}
			return hull;
		}
		
		public Quad getQuad() { return Quad.this; }

		public Quad getSegment() {
			return (Quad) Quad.this.getSubsegment(from, to);
		}
		@Override
		public String toString() {
			return ""+from+" - "+to;
		}
		public double getLength() {
			if (length==0) length=getLine().length();
			return length;
		}
		
		public Line getLine() {
			return new Line(Quad.this.getPoint(from), Quad.this.getPoint(to));
		}
		
		public double toGlobal(double p) {
			return from+p*(to-from);
		}
		
		public boolean maybeIntersects(QuadSegment b) {
			PolyLine hull = convexHull();
			PolyLine hullB = b.convexHull();
			// Checks run from cheap to expensive: disjoint bounding boxes reject, containment of
			// one hull in the other accepts, and otherwise any edge crossing accepts.
			if (hull.getBoundingRect(false).intersection(hullB.getBoundingRect(false))==null) return false;
			if (hull.contains(hullB) || hullB.contains(hull)) return true;
			for (int i=0;i<hull.size();i++) {
				if (hullB.lineIntersection(hull.getLine(i)).length>0) return true;
			}
			return false;
		}
		
		public boolean maybeIntersects(Line line) {
			PolyLine hull = convexHull();
			// Reports a possible hit if either line endpoint lies in the hull or the line crosses
			// it.
			return hull.contains(line.getP1()) || hull.contains(line.getP2()) ||
					hull.lineIntersection(line).length>0;
		}
	}
	/**
	 * Rows are always {t on s1, t on s2}. Only Line and Quad combinations are supported; any other
	 * shape type throws IllegalArgumentException.
	 */
	public static double[][] getCanonicalIntersections(IConnectorShape s1, IConnectorShape s2) {
		 ArrayList<double[]> list = new ArrayList<>();
		 if (s1 instanceof Line && s2 instanceof Line) {
			 double[] i = ((Line)s1).lineIntersectionT((Line)s2);
			 if (i!=null) {
				 list.add(i);
			 }
		 } else if (s1 instanceof Line && s2 instanceof Quad) {
			 double[][] i = ((Quad)s2).quadLineIntersectionT((Line)s1);
			 // quadLineIntersectionT returns {quad t, line t}, so each row is swapped to put the
			 // line (s1) first.
			 for (int x=0;x<i.length;x++) {
				 double r = i[x][0];
				 i[x][0]=i[x][1];
				 i[x][1]=r;
				 list.add(i[x]);
			 }
		 } else if (s1 instanceof Quad && s2 instanceof Line) {
			 double[][] i = ((Quad)s1).quadLineIntersectionT((Line)s2);
			 for (int x=0;x<i.length;x++) {
				 list.add(i[x]);
			 }
		 } else if (s1 instanceof Quad && s2 instanceof Quad) {
			 double[][] i = ((Quad)s1).quadQuadIntersectionT((Quad)s2);
			 for (int x=0;x<i.length;x++) {
				 list.add(i[x]);
			 }
		 } else {
			 throw new IllegalArgumentException();
		 }
		 return list.toArray(new double[list.size()][]);
	}

	@Override
	public String toString() {
		// Formats as Q[p1..c..p2].
		return "Q["+p1+".."+c+".."+p2+"]";
	}
	
}
