/*
 * Wraps a CompoundConnector as a shape and adds a closed flag. The flag makes the shape behave as
 * though a straight line ran from the connector's end (t=1) back to its start (t=0). Transforms
 * delegate to the connector and keep the flag. The closing line is also counted in distance and in
 * the canonical view, and toAwt closes the path. getInner hands out the live connector, which
 * fromAwtShape appends segments to after construction.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Iterator;

public class ConnectorShape implements IShape2D, Iterable<IConnectorShape>
{
	private boolean closed;
	private CompoundConnector inner = new CompoundConnector();

	public ConnectorShape(CompoundConnector inner, boolean closed)
	{
		this.inner = inner;
		this.closed = closed;
	}

	public ConnectorShape(CompoundConnector inner)
	{
		this.inner = inner;
	}

	public ConnectorShape()
	{
		inner = new CompoundConnector();
	}

	@Override
	public IShape2D move(Point offset)
	{
		return new ConnectorShape(inner.move(offset), closed);
	}

	@Override
	public IShape2D rotate(Point center, double angle)
	{
		return new ConnectorShape(inner.rotate(center, angle), closed);
	}

	@Override
	public IShape2D scale(double scale)
	{
		return new ConnectorShape(inner.scale(scale), closed);
	}
	
	@Override
	public IShape2D scale(Size scale)
	{
		return new ConnectorShape(inner.scale(scale), closed);
	}
	
	@Override
	public IShape2D transform(AffineTransform t)
	{
		return new ConnectorShape(inner.transform(t), closed);
	}

	@Override
	public double distance(Point point)
	{
		// When the shape is closed, the distance is the smaller of the distance to the closing
		// line and the distance to the connector's own segments.
		return closed ? Math.min(getClosingLine().distance(point), inner.distance(point)) : inner.distance(point);
	}

	private Line getClosingLine()
	{
		// Runs from the end point back to the start point, following the path's direction.
		return new Line(inner.getPoint(1.0), inner.getPoint(0.0));
	}

	@Override
	public Shape toAwt()
	{
		// Relies on the connector's AWT form being a GeneralPath, otherwise the cast throws
		// ClassCastException; closePath then adds the closing segment to that path.
		final GeneralPath shape = (GeneralPath) inner.toAwt();
		if (closed)
			shape.closePath();
		return shape;
	}

	public Point getPoint(double t)
	{
		return inner.getPoint(t);
	}
	
	@Override
	public Rectangle getBoundingRect(boolean ctrlPoints)
	{
		return inner.getBoundingRect(ctrlPoints);
	}

	@Override
	public Iterator<IConnectorShape> iterator()
	{
		return inner.iterator();
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public CompoundConnector getInner()
	{
		// Returns the live connector, not a copy, so segments added through it change this shape.
		return inner;
	}

	@Override
	public CanonicalConnector toCannonicalView()
	{
		Line line = null;
		if (closed)
		{
			line = getClosingLine();
			// A closing line shorter than 1e-6 is dropped, so a path that already ends at its
			// start gains no near-zero segment.
			if (line.length() < 1e-6)
				line = null;
		}
		if (line == null)
			return inner.toCannonicalView();
		else
		{
			// Adds the closing line to a clone, so that the shape's own connector is not extended
			// each time this is called.
			CompoundConnector clone = inner.clone();
			clone.add(line);
			return clone.toCannonicalView();
		}
	}

}
