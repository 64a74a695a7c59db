/*
 * Treats a list of 2D shapes as one shape that can also be used as a Java collection. Every
 * transform builds a new CompoundShape holding the transformed copy of each element in the same
 * order, and leaves the original unchanged. Distance is the minimum over the elements, and the
 * bounds are the union of theirs. The AWT outputs append each element's outline as its own subpath
 * or join them into one path. Two static factories read an AWT path: one gives a ConnectorShape
 * per subpath, the other gives canonical connectors with cubics turned into quads.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Joins individual shapes
 */
public class CompoundShape extends AbstractCollection<IShape2D> implements IShape2D
{
	/**
	 * Package-visible so that fromAwtShape can append elements to it directly.
	 */
	ArrayList<IShape2D> inner;

	public CompoundShape()
	{
		this.inner = new ArrayList<IShape2D>();
	}

	public CompoundShape(IShape2D... shapes)
	{
		this.inner = new ArrayList<IShape2D>(Arrays.asList(shapes));
	}

	/**
	 * Presizes the list with the element count, so the transform methods fill the copy without the
	 * list growing.
	 */
	private CompoundShape(int capacity)
	{
		this.inner = new ArrayList<IShape2D>(capacity);
	}

	@Override
	public CompoundShape move(Point offset)
	{
		// Returns the covariant CompoundShape type, unlike the other transforms, which are
		// declared as IShape2D.
		final CompoundShape copy = new CompoundShape(size());
		for (final IShape2D element: inner)
			copy.add(element.move(offset));
		return copy;
	}

	@Override
	public IShape2D scale(double scale)
	{
		final CompoundShape copy = new CompoundShape(size());
		for (final IShape2D element: inner)
			copy.add(element.scale(scale));
		return copy;
	}

	@Override
	public IShape2D scale(Size scale)
	{
		final CompoundShape copy = new CompoundShape(size());
		for (final IShape2D element: inner)
			copy.add(element.scale(scale));
		return copy;
	}

	@Override
	public IShape2D rotate(Point center, double angle)
	{
		final CompoundShape copy = new CompoundShape(size());
		for (final IShape2D element: inner)
			copy.add(element.rotate(center, angle));
		return copy;
	}

	@Override
	public IShape2D transform(AffineTransform t)
	{
		final CompoundShape copy = new CompoundShape(size());
		for (final IShape2D element: inner)
			copy.add(element.transform(t));
		return copy;
	}
	
	@Override
	public double distance(Point point)
	{
		// Starts at Double.MAX_VALUE, so an empty compound reports that value rather than zero.
		double dist = Double.MAX_VALUE;
		for (final IShape2D s: inner)
		{
			final double d = s.distance(point);
			dist = Math.min(d, dist);
		}
		return dist;
	}

	/**
	 * Overridden because AbstractCollection.add throws UnsupportedOperationException by default;
	 * without it addAll and the factory code could not add elements.
	 */
	@Override
	public boolean add(IShape2D o)
	{
		return inner.add(o);
	}

	@Override
	public Shape toAwt()
	{
		// Appending with connect=false keeps each element's outline as a separate subpath starting
		// with its own moveTo, so no lines are drawn between elements.
		final GeneralPath awt = new GeneralPath();
		for (final IShape2D element: inner)
			awt.append(element.toAwt(), false);
		return awt;
	}

	public Shape toAwtConnect()
	{
		// Appending with connect=true turns each element's opening moveTo into a lineTo, so the
		// result is one continuous path that joins each element's end to the next element's start.
		final GeneralPath awt = new GeneralPath();
		for (final IShape2D element: inner)
			awt.append(element.toAwt(), true);
		return awt;
	}

	@Override
	public Rectangle getBoundingRect(boolean ctrlPoints)
	{
		// Stays null when there are no elements. Otherwise the first element's bounds seed the
		// result and each later one is merged in with union.
		Rectangle bounds = null;
		for (final IShape2D element: inner)
		{
			final Rectangle b = element.getBoundingRect(ctrlPoints);
			if (bounds == null)
				bounds = b;
			else
				bounds = bounds.union(b);
		}
		return bounds;
	}
	
	@Override
	public Iterator<IShape2D> iterator()
	{
		return inner.iterator();
	}

	@Override
	public int size()
	{
		return inner.size();
	}

	public static CompoundShape fromAwtShape(Shape shape)
	{
		// Walks the path in order and tracks the pen position in current, because each AWT segment
		// carries only its end and control points and the start point comes from the previous
		// segment. The six-slot coords array fits a cubic's three points.
		final CompoundShape dest = new CompoundShape();
		final PathIterator it = shape.getPathIterator(null);
		final double[] coords = new double[6];

		Point current = Point.ZERO;
		ConnectorShape currentShape = null;
		CompoundConnector currentConnector = null;
		while (!it.isDone())
		{
			final int type = it.currentSegment(coords);
			switch (type)
			{
				case PathIterator.SEG_MOVETO:
					// Each moveTo opens a new ConnectorShape around a fresh CompoundConnector, and
					// later segments are added to that connector through currentConnector. A path
					// of two subpaths therefore yields two elements.
					dest.inner.add(currentShape = new ConnectorShape(currentConnector = new CompoundConnector()));
					current = new Point(coords[0], coords[1]);
					break;
				case PathIterator.SEG_LINETO:
				{
					Point p = new Point(coords[0], coords[1]);
					currentConnector.add(new Line(current, p));
					current = p;
				}
					break;
				case PathIterator.SEG_QUADTO:
				{
					final Point p = new Point(coords[2], coords[3]);
					currentConnector.add(new Quad(current, new Point(coords[0], coords[1]), p));
					current = p;
				}
					break;
				case PathIterator.SEG_CUBICTO:
				{
					final Point p = new Point(coords[4], coords[5]);
					currentConnector.add(new Bezier(current, new Point(coords[0], coords[1]), new Point(coords[2], coords[3]), p));
					current = p;
				}
					break;
				case PathIterator.SEG_CLOSE:
					// Only marks the current ConnectorShape as closed; the closing segment itself
					// is produced later by ConnectorShape from its end and start points.
					currentShape.setClosed(true);
					break;
			}
			it.next();
		}

		return dest;
	}

	/**
	 * Converts shape to canonical form and returns canonical connectors
	 * It splits shape into multiple connectors
	 */
	public static CanonicalConnector[] fromAwtShapeQuad(Shape shape)
	{
		// Collects the segments of the subpath being read in currentConnector and emits one
		// CanonicalConnector per non-empty subpath, so an empty path gives an empty array. start
		// remembers the subpath's moveTo point for SEG_CLOSE.
		final PathIterator it = shape.getPathIterator(null);
		final double[] coords = new double[6];

		Point current = Point.ZERO;
		final ArrayList<CanonicalConnector> list = new ArrayList<CanonicalConnector>();
		ArrayList<IConnectorShape> currentConnector = new ArrayList<IConnectorShape>();
		Point start = null;
		while (!it.isDone())
		{
			final int type = it.currentSegment(coords);
			switch (type)
			{
				case PathIterator.SEG_MOVETO:
					// Flushes the previous subpath before starting a new one. The emptiness check
					// skips moveTo runs that had no segments, such as two moveTo calls in a row.
					if (! currentConnector.isEmpty())
						list.add(new CanonicalConnector(currentConnector.toArray(new IConnectorShape[currentConnector.size()])));
					currentConnector.clear();
					current = new Point(coords[0], coords[1]);
					start = current;
					break;
				case PathIterator.SEG_LINETO:
				{
					Point p = new Point(coords[0], coords[1]);
					currentConnector.add(new Line(current, p));
					current = p;
				}
					break;
				case PathIterator.SEG_QUADTO:
				{
					final Point p = new Point(coords[2], coords[3]);
					currentConnector.add(new Quad(current, new Point(coords[0], coords[1]), p));
					current = p;
				}
					break;
				case PathIterator.SEG_CUBICTO:
				{
					final Point p = new Point(coords[4], coords[5]);
					Bezier bezier = new Bezier(current, new Point(coords[0], coords[1]), new Point(coords[2], coords[3]), p);
					// Cubic segments are replaced by the quads that Bezier.toQuad returns for the
					// argument 0.1, so the output contains only lines and quads.
					for (final Quad q: bezier.toQuad(0.1))
						currentConnector.add(q);
					current = p;
				}
					break;
				case PathIterator.SEG_CLOSE:
					// Closing adds an explicit line back to the subpath start unless the pen is
					// already within 1e-9 of it. This avoids a zero-length segment when the path
					// ends at its start point.
					if (start.distance(current) > 1e-9)
						currentConnector.add(new Line(current, start));
					break;
			}
			it.next();
		}
		// The final subpath has no following moveTo to flush it, so without this step it would be
		// dropped.
		if (! currentConnector.isEmpty())
			list.add(new CanonicalConnector(currentConnector.toArray(new IConnectorShape[currentConnector.size()])));
		return list.toArray(new CanonicalConnector[list.size()]);
	}

	public void close()
	{
	}

	@Override
	public CanonicalConnector toCannonicalView()
	{
		// Concatenates the canonical segments of all elements into a single connector. Boundaries
		// between elements are not kept, so separate subpaths become one segment list.
		ArrayList<IConnectorShape> list = new ArrayList<IConnectorShape>();
		for (IShape2D s: inner)
		{
			CanonicalConnector c = s.toCannonicalView();
			list.addAll(Arrays.asList(c.getSegments()));
		}
		return new CanonicalConnector(list.toArray(new IConnectorShape[list.size()]));
	}
}
