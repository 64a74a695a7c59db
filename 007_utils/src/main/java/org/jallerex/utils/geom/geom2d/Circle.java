/*
 * Models a circle by center and radius, with direct formulas for containment, bounds, uniform
 * scaling and crossings with lines and other circles. Distance and affine transforms instead go
 * through toCannonicalView, which builds the outline from four quarter arcs.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class Circle implements IShape2D
{
	private Point center;
	private double radius;
	
	public final Point getCenter() { return center; }
	public final double getRadius() { return radius; }
	
	public Circle(Point center, double radius)
	{
		this.center = center;
		this.radius = radius;
	}

    public Circle(double x, double y, double radius)
    {
        center = new Point(x, y);
        this.radius = radius;
    }

	@Override
	public Shape toAwt()
	{
		return new Ellipse2D.Double(
			center.getX() - radius, 
			center.getY() - radius, 
			2d * radius, 
			2d * radius);
	}

	/**
	 * Compares squared lengths, so no square root is needed; points on the outline count as
	 * inside.
	 */
	public boolean contains(Point point)
	{
		double dx = point.getX() - center.getX();
		double dy = point.getY() - center.getY();
		return dx * dx + dy * dy <= radius * radius;
	}

	@Override
	public Circle move(Point offset)
	{
		return new Circle(center.plus(offset), radius);
	}
	
	@Override
	public IShape2D rotate(Point center, double angle)
	{
		return new Circle(this.center.rotate(center, angle), radius);
	}

	@Override
	public IShape2D transform(AffineTransform t)
	{
		return this.toCannonicalView().transform(t);
	}

	@Override
	public IShape2D scale(double scale)
	{
		return new Circle(center.scale(scale), radius * scale);
	}

	@Override
	public IShape2D scale(Size scale)
	{
		// Only equal scale magnitudes on both axes keep a circle; abs keeps the radius positive
		// under mirroring, and anything else throws NotImplementedException.
		if(Math.abs(scale.getHeight()) == Math.abs(scale.getWidth()))
			return new Circle(center.scale(scale), radius * Math.abs(scale.getHeight()));
		else
			throw new NotImplementedException();
	}

	@Override
	public double distance(Point point)
	{
		// Measured to the arc outline from toCannonicalView, not to the filled disk.
		return this.toCannonicalView().distance(point);
	}
	
	@Override
	public Rectangle getBoundingRect(boolean ctrlPoints)
	{
		return new Rectangle(this.center, Size.ZERO).inflate(radius, radius);
	}
	
	public void writeXml(XmlWriter writer, String tagName)
	{
		writer.writeElement(
			tagName, 
			"x", Format.format(center.getX()), 
			"y", Format.format(center.getY()),
			"radius", Format.format(radius));
	}
	
	public static Circle parse(Attributes attributes)
	{
		// Double.parseDouble throws NullPointerException for a missing attribute and
		// NumberFormatException for non-numeric text.
		return new Circle(
			new Point(
				Double.parseDouble(attributes.getValue("x")),
				Double.parseDouble(attributes.getValue("y"))), 
			Double.parseDouble(attributes.getValue("radius")));
	}

	@Override
    public CanonicalConnector toCannonicalView()
	{
		// Four copies of Arc.QUADRANT1 rotated about the origin by 0, 90, 180 and 270 degrees
		// close the loop before scaling by radius and moving to the center.
		CompoundConnector con = new CompoundConnector();
		for(int i = 0; i < 4; i++)
			con.add(
				Arc.QUADRANT1.rotate(
						Point.ZERO, 
						Math.PI * .5d * (double) i));
		return new ConnectorShape(
			con.scale(this.radius).move(this.center),
			true).toCannonicalView();
	}
	
	public Point[] circleIntersection(Circle c)
	{
		return circleIntersection(this, c);
	}
	
	public static Point[] circleIntersection(Circle c1, Circle c2)
	{
		// Subtracting the circle equations cancels the squared terms, leaving a x + b y + c = 0
		// through both crossings. E.g. centers (0,0) and (6,0), radius 5 each: a = 12, b = 0, c =
		// -36, so x = 3 and points (3, 4), (3, -4).
		double c = 
			MathUtils.sqr(c2.getRadius()) - MathUtils.sqr(c1.getRadius()) +
			MathUtils.sqr(c1.getCenter().getX()) - MathUtils.sqr(c2.getCenter().getX()) +
			MathUtils.sqr(c1.getCenter().getY()) - MathUtils.sqr(c2.getCenter().getY());
		
		double a = 2d * (c2.getCenter().getX() - c1.getCenter().getX());
		double b = 2d * (c2.getCenter().getY() - c1.getCenter().getY());
		Line l = new Line(a, b, c);
		double[] p = (c1.getRadius() > c2.getRadius() ? c1 : c2).intersection(l);
		Point[] points = new Point[p.length];
		for(int i = 0; i < p.length; i++)
			points[i] =  l.getPoint(p[i]);
		return points;
	}
	
	public double[] intersection(Line line)
	{
		Point p = line.getP1();
		Vector v = line.getVector();
		// Substituting p + s v into the circle gives a s^2 + b s + c = 0. E.g. radius 5 at origin,
		// p = (-10, 0), v = (20, 0): a = 400, b = -400, c = 75, d = 40000, so s = 0.25 and 0.75.
		double a = MathUtils.sqr(v.getDx()) + MathUtils.sqr(v.getDy());
		double b = 2d * (v.getDx() * (p.getX() - getCenter().getX()) + v.getDy() * (p.getY() - getCenter().getY()));
		double c = MathUtils.sqr(p.getX() - getCenter().getX()) + MathUtils.sqr(p.getY() - getCenter().getY()) - MathUtils.sqr(getRadius());
		double d = b*b - 4*a*c;
		if(d < 0)
			return new double[0];
		if(d == 0)
			return new double[] { -b/(2d*a) };
		return new double[] { (-b - Math.sqrt(d))/(2d*a), (-b + Math.sqrt(d)) / (2d*a) };
	}
}
