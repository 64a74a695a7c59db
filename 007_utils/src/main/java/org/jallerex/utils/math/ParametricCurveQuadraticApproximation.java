/*
 * Approximates a parametric curve by a chain of Quad pieces in a CompoundConnector, stepping
 * through the curve's parameter range. approximate() reads the range and starts the field from at
 * its start; each approximateNext() call returns a piece beginning at from and sets from to where
 * the next one starts.
 */
package org.jallerex.utils.math;

import org.jallerex.utils.geom.geom2d.CompoundConnector;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Quad;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.DoubleRange;

public class ParametricCurveQuadraticApproximation
{
	private double tolerance;
	private double from;
	private ParametricCurve2D curve;
	private DoubleRange range;

	public ParametricCurveQuadraticApproximation(ParametricCurve2D curve, double tol)
	{
		this.curve = curve;
		this.tolerance = tol;
	}

	public IConnectorShape approximate()
	{
		range = curve.getRange();
		from = range.getFrom();
		CompoundConnector c = new CompoundConnector();

		while (from < range.getTo())
			c.add(approximateNext());

		return c;
	}

	/**
	 * End parameter search: the whole rest first, then 16 halving steps, forward after a fit and
	 * back after a failure.
	 */
	private IConnectorShape approximateNext()
	{
		double next = range.getTo();
		double step = next - from;
		int iters = 16;
		double goodNext = from;
		IConnectorShape goodC = null;

		for (int i = 0; i < iters; i++)
		{
			IConnectorShape c = approximate(from, next);
			if ((c != null) && (next == range.getTo()))
			{
				from = range.getTo();
				return c;
			}
			step = step / 2;
			if (c != null)
			{
				next = next + step;
				goodNext = next;
				goodC = c;
			}
			else
				next = next - step;
		}

		from = goodNext;
		return goodC;
	}

	/**
	 * Returns null if the Quad through the end points, with the curve's vectors scaled to length 1
	 * as tangents, misses the curve by more than tolerance at a sample; for t in 2..6 the samples
	 * are 4, 3 and 5.
	 */
	private IConnectorShape approximate(double from, double to)
	{
		Point p1 = curve.getPoint(from);
		Point p2 = curve.getPoint(to);
		Vector t1 = curve.getVector(from).setLength(1);
		Vector t2 = curve.getVector(to).setLength(1);

		Quad q = new Quad(p1, t1, t2, p2);
		double xA = from + (to - from) / 2;
		if (q.distance(curve.getPoint(xA)) > tolerance)
			return null;

		double xB = from + (to - from) * 1.0 / 4.0;
		if (q.distance(curve.getPoint(xB)) > tolerance)
			return null;

		double xC = from + (to - from) * 3.0 / 4.0;
		if (q.distance(curve.getPoint(xC)) > tolerance)
			return null;

		return q;
	}
}
