/*
 * Holds an axis-aligned ellipse as a center plus radii, where radii are half the width and half
 * the height. Moving and uniform scaling keep it an Ellipse. Rotation, affine transforms and
 * distance go through toCannonicalView, which builds the outline from four arc quadrants, so those
 * results are not Ellipse objects.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

import org.jallerex.utils.lang.NotImplementedException;

public class Ellipse implements IShape2D
{
	private Size radii;
	private Point center;

	public final Point getCenter()
	{
		return center;
	}

	public final Size getRadii()
	{
		return radii;
	}

	public Ellipse(Point center, Size radii)
	{
		this.center = center;
		this.radii = radii;
	}

	public Ellipse(Rectangle boundingRect)
	{
		this.center = boundingRect.getCenter();
		// The radii are half the rectangle's size; for example, a 10x4 rectangle gives radii 5x2
		// around its center.
		this.radii = boundingRect.getSize().scale(0.5);
	}

	@Override
	public Shape toAwt()
	{
		// Ellipse2D takes the top-left corner and the full size; for example, center (5,5) with
		// radii (2,1) gives x=3, y=4, width 4, height 2.
		return new Ellipse2D.Double(center.getX() - radii.getWidth(), center.getY() - radii.getHeight(), 2 * radii.getWidth(), 2 * radii.getHeight());
	}

	public boolean contains(Point point)
	{
		throw new NotImplementedException();
	}
	
	@Override
	public IShape2D move(Point offset)
	{
		return new Ellipse(center.plus(offset), radii);
	}
	
	@Override
	public IShape2D rotate(Point center, double angle)
	{
		return toCannonicalView().rotate(center, angle);
	}

	@Override
	public IShape2D scale(double scale)
	{
		// Scales the center as well as the radii, so the ellipse scales about the origin and not
		// about its own center.
		return new Ellipse(center.scale(scale), radii.scale(scale));
	}
	
	@Override
	public IShape2D transform(AffineTransform t)
	{
		return toCannonicalView().transform(t);
	}
	
	@Override
	public IShape2D scale(Size scale)
	{
		throw new NotImplementedException();
	}
	
	@Override
	public double distance(Point point)
	{
		return toCannonicalView().distance(point);
	}

	public Point getPoint(double t)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Rectangle getBoundingRect(boolean ctrlPoints)
	{
		// Grows a zero-size rectangle at the center by the radii on each side. The ctrlPoints flag
		// is ignored.
		return new Rectangle(center, Size.ZERO).inflate(radii.getWidth(), radii.getHeight());
	}

	@Override
	public CanonicalConnector toCannonicalView()
	{
		// Rotates Arc.QUADRANT1 by 0, 90, 180 and 270 degrees about the origin to get a full
		// outline. This is scaled by the radii, moved to the center, then closed so that any gap
		// at the seam becomes a closing line.
		CompoundConnector con = new CompoundConnector();
		for (int i = 0; i < 4; i++)
			con.add(Arc.QUADRANT1.rotate(Point.ZERO, (Math.PI / 2) * i));
		return new ConnectorShape(con.scale(radii).move(center), true).toCannonicalView();
	}

	public double getWidth()
	{
		return radii.getWidth() * 2;
	}
	
	public double getHeight()
	{
		return radii.getHeight() * 2;
	}

	public double getLeft()
	{
		return center.getX() - radii.getWidth();
	}

	public double getRight()
	{
		return center.getX() + radii.getWidth();
	}

	public double getTop()
	{
		return center.getY() - radii.getHeight();
	}
	
	public double getBottom()
	{
		return center.getY() + radii.getHeight();
	}
}
