/*
 * Holds a connector as an array of line and cubic Bezier segments plus an ascending array of
 * nodes. The nodes are the global t-values in [0,1] where one segment ends and the next begins, so
 * n segments use n - 1 nodes. Queries map a global t to a segment index and a local t through
 * getInnerIndex and getInnerT. getOuterT maps a local t back, and the distance and intersection
 * methods use it to report global positions. Transforms clone the connector (arrays copied) and
 * replace each segment, leaving the original as it was, while add changes the instance in place.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;

/**
 * Represents connector composed of cubic beziers and/or lines.
 */
public class CanonicalConnector implements IConnectorShape, Cloneable, Iterable<IConnectorShape>
{
	/**
	 * Constructors and getters store and return these arrays directly, so a caller changing an
	 * array it passed in or got back also changes this connector.
	 */
	private IConnectorShape[] segments;
	/**
	 * Node k is the end of segment k and the start of segment k + 1, as getInnerT reads them;
	 * empty when there is a single segment.
	 */
	private double[] nodes;
	
	public CanonicalConnector(IConnectorShape[] segments, double[] nodes)
	{
		this.nodes = nodes;
		this.segments = segments;
	}
	
	public CanonicalConnector(IConnectorShape ... segments)
	{
		// One node is needed for each joint between n segments, hence n - 1 values from a series
		// seeded with 1/n.
		this.nodes = ArrayUtils.createDoubleSeries(
				1d / ((double) segments.length), 
				1d / ((double) segments.length), 
				segments.length - 1);
		this.segments = segments;
	}

	/**
	 * A single segment has no joint, so nodes stays empty and the index and t mapping treat the
	 * whole range 0 to 1 as that segment.
	 */
	public CanonicalConnector(IConnectorShape cannonicalShape)
	{
		this.nodes = new double[0];
		this.segments = new IConnectorShape[] { cannonicalShape };
	}
	
	/**
	 * Gets the segments in this cannonical connector.
	 * @return Canonical segments in this connector.
	 */
	public IConnectorShape[] getSegments() { return segments; }
	
	/**
	 * Gets nodes, generally t-values on which segments are joined.
	 * @return Nodes in this connector.
	 */
	public double[] getNodes() { return nodes; }
	
	@Override
	public IConnectorShape move(Point offset)
	{
		// The clone has its own segments array, so writing the moved segments into it leaves this
		// connector untouched; scale, rotate and transform follow the same pattern.
		CanonicalConnector clone = this.clone();
		for(int i = 0; i < segments.length; i++)
			clone.segments[i] = this.segments[i].move(offset);
		return clone;
	}

	public void add(IConnectorShape shape)
	{
		this.segments = ArrayUtils.addValue(segments, shape);
		if(nodes.length == 0)
		{
			nodes = new double[] { 0.5 };
		}
		else
		{
			// With n nodes there are n + 1 segments; old nodes are squeezed by f = (n + 1)/(n + 2)
			// and f becomes the new last node, giving the added segment the last 1/(n + 2) of the
			// range. E.g. nodes {0.5} give f = 2/3 and nodes {1/3, 2/3}.
			double n = nodes.length;
			double f = (n + 1d)/(n + 2d);
			for(int i = 0; i < nodes.length; i++)
				nodes[i] *= f;
			nodes = ArrayUtils.addValue(nodes, f);
		}
	}
	
	@Override
	public IConnectorShape scale(double scale)
	{
		CanonicalConnector clone = this.clone();
		for(int i = 0; i < segments.length; i++)
			clone.segments[i] = this.segments[i].scale(scale);
		return clone;
	}

	@Override
	public IConnectorShape scale(Size scale)
	{
		CanonicalConnector clone = this.clone();
		for(int i = 0; i < segments.length; i++)
			clone.segments[i] = this.segments[i].scale(scale);
		return clone;
	}

	@Override
	public IConnectorShape rotate(Point center, double angle)
	{
		CanonicalConnector clone = this.clone();
		for(int i = 0; i < segments.length; i++)
			clone.segments[i] = this.segments[i].rotate(center, angle);
		return clone;
	}
	
	private int getInnerIndex(double t)
	{
		// Index 0 when there is one segment; otherwise CollectionUtils.getHighestLower picks it,
		// and getInnerT accepts any index from 0 to nodes.length.
		if(nodes.length == 0)
			return 0;
		return CollectionUtils.getHighestLower(nodes, t);
	}
	
	@Override
	public double getTangentAngle(double t)
	{
		int index = this.getInnerIndex(t);
		return segments[index].getTangentAngle(getInnerT(index, t));
	}

	@Override
	public Vector getTangent(double t)
	{
		int index = this.getInnerIndex(t);
		return segments[index].getTangent(getInnerT(index, t));
	}

	/**
	 * Rescales a global t into the 0 to 1 range of segment index: the first spans 0 to nodes[0],
	 * the last the final node to 1, others the nodes around them. E.g. nodes {1/3, 2/3}, index 1,
	 * t = 0.5 gives (0.5 - 1/3)/(1/3) = 0.5.
	 */
	private double getInnerT(int index, double t)
	{
		double from, to;
		if(this.nodes.length == 0)
		{
			from = 0d;
			to = 1d;
		}
		else if(index == 0)
		{
			from = 0d;
			to = nodes[0];
		}
		else if(index == nodes.length)
		{
			from = nodes[nodes.length - 1];
			to = 1d;
		}
		else
		{
			from = nodes[index - 1];
			to = nodes[index];
		}
		
		return (t - from)/(to - from);
	}
	
	/**
	 * Inverse of getInnerT over the same interval; index 1 of nodes {1/3, 2/3} with local 0.5
	 * gives 0.5 * 1/3 + 1/3 = 0.5.
	 */
	private double getOuterT(int index, double t)
	{
		double from, to;
		if(this.nodes.length == 0)
		{
			from = 0d;
			to = 1d;
		}
		else if(index == 0)
		{
			from = 0d;
			to = nodes[0];
		}
		else if(index == nodes.length)
		{
			from = nodes[nodes.length - 1];
			to = 1d;
		}
		else
		{
			from = nodes[index - 1];
			to = nodes[index];
		}
		
		return t * (to - from) + from;
	}
	
	@Override
	public Point getPoint(double t)
	{
		// With one segment there are no nodes, so t is passed on unchanged.
		if(this.segments.length == 1)
			return this.segments[0].getPoint(t);
		int index = this.getInnerIndex(t);
		return segments[index].getPoint(getInnerT(index, t));
	}

	@Override
	public Distance conDistance(Point point)
	{
		// Keeps the first segment with the strictly smallest distance, then converts its local
		// position to a global t with getOuterT.
		Distance bestDistance = null;
		int index = -1;
		for(int i = 0; i < segments.length; i++)
		{
			Distance d = segments[i].conDistance(point);
			if(bestDistance == null || d.getDistance() < bestDistance.getDistance())
			{
				bestDistance = d;
				index = i;
			}
		}
		return new Distance(
			bestDistance.getDistance(), 
			getOuterT(index, bestDistance.getPosition()));
	}

	@Override
	public double distance(Point point)
	{
		return this.conDistance(point).getDistance();
	}

	@Override
	public CanonicalConnector getSubsegment(double t0, double t1)
	{
		int i0 = this.getInnerIndex(t0);
		int i1 = this.getInnerIndex(t1);
		
		// from starts the interval holding t0 and to ends the interval holding t1; if both fall in
		// one segment, that segment alone is cut and wrapped.
		int size = i1 - i0 + 1;
		double from = i0 == 0 ? 0 : this.nodes[i0 - 1];
		double to = i1 == this.nodes.length ? 1 : this.nodes[i1];
		if(i0 == i1)
		{
			return new CanonicalConnector(
					this.segments[i0].getSubsegment(
							(t0 - from)/(to - from),
							(t1 - from)/(to - from)));
		}
		else
		{
			IConnectorShape[] segments = new IConnectorShape[size];
			double[] nodes = new double[ size - 1 ];
			
			// Middle segments are reused whole and only the end ones are cut; kept nodes become
			// (node - t0)/(t1 - t0) so the result again runs 0 to 1. E.g. nodes {1/3, 2/3}, t0 =
			// 0.2 in the first interval and t1 = 0.8 in the third: the first segment is cut from
			// 0.6 to 1, the last from 0 to 0.4, nodes become about {0.222, 0.778}.
			double scale = 1d/(t1 - t0);
			for(int i = 0; i < size; i++)
			{
				if(i == 0)
				{
					segments[i] = this.segments[i + i0].getSubsegment( 
							(t0 - from)/(this.nodes[i + i0] - from), 1d);
				}
				else if(i == size - 1)
				{
					segments[i] = this.segments[i + i0].getSubsegment(
							0d, 
							(t1 - this.nodes[i + i0 - 1])/(to - this.nodes[i + i0 - 1]));
				}
				else
					segments[i] = this.segments[i + i0];

				if(i < size - 1)
					nodes[i] = (this.nodes[i + i0] - t0)*scale;
			}
			return new CanonicalConnector(
					segments, 
					nodes);
		}
	}

	@Override
	public Rectangle getBoundingRect(boolean ctrlPoints)
	{
		// Stays null when there are no segments; otherwise every segment's rectangle is merged by
		// union.
		Rectangle bounds = null;
		for(IConnectorShape element : this.segments)
		{
			Rectangle rect = element.getBoundingRect(ctrlPoints);
			bounds = bounds == null ? rect : bounds.union(rect);
		}
		return bounds;
	}
	
	@Override
	public CanonicalConnector toCannonicalView()
	{
		// Returns this instance itself, so callers share its arrays.
		return this;
	}

	@Override
	public Shape toAwt()
	{
		GeneralPath path = new GeneralPath();
		Point prev = null;
		for(IConnectorShape segment : segments)
		{
			// A straight bridge is added only where one segment's end and the next one's start are
			// more than 1e-6 apart; appending with true links each piece to the path's current
			// point instead of opening a new subpath.
			if(prev != null)
			{
				Line connect = new Line(prev, segment.getPoint(0d));
				if(connect.length() > 1e-6)
					path.append(connect.toAwt(), true);
			}
			prev = segment.getPoint(1d);
			path.append(segment.toAwt(), true);
		}
		return path;
	}

	@Override
	public CanonicalConnector clone()
	{
		try 
		{
			// super.clone copies references only, so the segment objects stay shared between both
			// connectors.
			CanonicalConnector clone = (CanonicalConnector) super.clone();
			// the arrays are copied so that changes to the clone leave this connector intact
			clone.segments = segments == null ? null : segments.clone();
			clone.nodes = nodes == null ? null : nodes.clone();
			return clone;
		} 
		catch (CloneNotSupportedException e) 
		{
			throw new InternalError();
		}
	}
	
	/**
	 * Solves the intersection problem for two connectors.
	 * @param con1 First connector.
	 * @param con2 Second connector.
	 * @return Array of double pairs as follows: {{t1_1, t2_1}, ..., {t1_n, t2_n}}.
	 */
	public static double[][] intersectionT(IConnectorShape con1, IConnectorShape con2)
	{
		// Every segment of one view is tried against every segment of the other; each local pair
		// is turned into global t-values in place, so results come grouped by segment pair, not
		// sorted.
		ArrayList<double[]> list = new ArrayList<double[]>();
		CanonicalConnector view1 = con1.toCannonicalView();
		CanonicalConnector view2 = con2.toCannonicalView();
		for(int i1 = 0; i1 < view1.segments.length; i1++)
		{
			for(int i2 = 0; i2 < view2.segments.length; i2++)
			{
				double[][] subList = CanonicalConnector.intersectionImpl(
						view1.segments[i1], view2.segments[i2]);
				for(double[] i : subList)
				{
					i[0] = view1.getOuterT(i1, i[0]);
					i[1] = view2.getOuterT(i2, i[1]);
					list.add(i);
				}
			}
		}
		return list.toArray(new double[list.size()][]);
	}
	
	public static IConnectorShape clipStart(IConnectorShape connector, IShape2D shape)
	{
		// Sorting the crossing t-values and keeping the part after the largest drops everything up
		// to the last crossing with the shape; with no crossing the connector comes back
		// unchanged.
		double[] isect = intersectionT(connector, shape);
		if(isect.length == 0)
			return connector;
		Arrays.sort(isect);
		return connector.getSubsegment(isect[isect.length - 1], 1d);
	}
	
	public static IConnectorShape clipEnd(IConnectorShape connector, IShape2D shape)
	{
		// Keeps the connector from 0 up to its smallest crossing t with the shape.
		double[] isect = intersectionT(connector, shape);
		if(isect.length == 0)
			return connector;
		Arrays.sort(isect);
		return connector.getSubsegment(0d, isect[0]);
	}
	
	/**
	 * Solves the intersection problem for a connector and a shape.
	 * @param con1 Connector.
	 * @param con2 Shape.
	 * @return The t-values on the connector at which it intersects the shape.
	 */
	public static double[] intersectionT(IConnectorShape con1, IShape2D con2)
	{
		ArrayList<Double> list = new ArrayList<Double>();
		CanonicalConnector view1 = con1.toCannonicalView();
		// The shape is split into segments as well, and only the connector's global t of each
		// crossing is kept.
		CanonicalConnector view2 = con2.toCannonicalView();
		for(int i1 = 0; i1 < view1.segments.length; i1++)
		{
			for(int i2 = 0; i2 < view2.segments.length; i2++)
			{
				double[][] subList = CanonicalConnector.intersectionImpl(
						view1.segments[i1], view2.segments[i2]);
				for(double[] i : subList)
				{
					i[0] = view1.getOuterT(i1, i[0]);
					list.add(i[0]);
				}
			}
		}
		return ArrayUtils.toDoubleArray(list);
	}
	
	private static double[][] intersectionImpl(IConnectorShape con1, IConnectorShape con2)
	{
		// Only Line and Bezier segments are handled; any other type throws
		// IllegalArgumentException. Two lines give one pair or none when lineIntersectionT returns
		// null.
		if(con1 instanceof Line)
		{
			Line line = (Line) con1;
			if(con2 instanceof Line)
			{
				double[] i = line.lineIntersectionT((Line) con2);
				return i != null ? new double[][] { i } : new double[0][];
			}
			else if(con2 instanceof Bezier)
				return line.lineBezierIntersectionT((Bezier)con2);
			else 
				throw new IllegalArgumentException();
		}
		else if(con1 instanceof Bezier)
		{
			Bezier bezier = (Bezier) con1;
			if(con2 instanceof Line)
				return bezier.bezierLineIntersectionT((Line) con2);
			else if(con2 instanceof Bezier)
				return bezier.bezierBezierIntersectionT((Bezier) con2);
			else
				throw new IllegalArgumentException();
		}
		else
			throw new IllegalArgumentException();
	}

	@Override
	public double[] pointsOfDistance(double t, double dist)
	{
        return pointsOfDistance(this, t, dist);
	}
	
    public static double[] pointsOfDistance(IConnectorShape shape, double t, double dist)
	{
        return pointsOfDistance(shape, t, shape.getPoint(t), dist, 0d, 1d);
	}
	
	/**
	 * Bisects 0 to 1 for a t whose point lies dist from p. It takes the lower half when mid is
	 * after t and too far, or at or before t and not farther than dist, assuming distance grows as
	 * mid moves away from t. It stops once the interval is under 1e-9, about 30 halvings,
	 * returning one value.
	 */
	private static double[] pointsOfDistance(IConnectorShape shape, double t, Point p, double dist, double lo, double hi)
	{
		double mid = (lo + hi)/2d;
		if((hi - lo) < 1e-9)
			return new double[]{mid};
		double ddist = shape.getPoint(mid).diff(p).length();
		if(ddist > dist == t < mid)
		{
			return pointsOfDistance(shape, t, p, dist, lo, mid);
		}
		else
		{
			return pointsOfDistance(shape, t, p, dist, mid, hi);
		}
	}

	@Override
	public CanonicalConnector transform(AffineTransform t)
	{
		CanonicalConnector clone = this.clone();
		for(int i = 0; i < this.segments.length; i++)
			clone.segments[i] = this.segments[i].transform(t);
		return clone;
	}
	@Override
	public Iterator<IConnectorShape> iterator()
	{
		// Arrays.asList gives a fixed-size view, so the iterator's remove throws
		// UnsupportedOperationException.
		return Arrays.asList(this.segments).iterator();
	}
}
