/*
 * Approximates the graph y = f(x) over a range by a chain of Quad pieces in a CompoundConnector.
 * approximate() starts the field from at the range start, and each approximateNext() call returns
 * a piece beginning at from and sets from to where the next one starts.
 */
package org.jallerex.utils.math;

import org.jallerex.utils.geom.geom2d.CompoundConnector;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Quad;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.DoubleRange;

public class FunctionQuadraticApproximation
{
	private Function function;
	private Function derivative;
	private double tolerance;
	private DoubleRange range;
	private double from;

	public FunctionQuadraticApproximation(Function function, Function de, double tol, DoubleRange range)
	{
		this.function = function;
		this.derivative = de;
		this.tolerance = tol;
		this.range = range;
	}

	public IConnectorShape approximate()
	{
		from = range.getFrom();
		CompoundConnector c = new CompoundConnector();

		while (from < range.getTo())
			c.add(approximateNext());

		return c;
	}

	private IConnectorShape approximateNext()
	{
		// Tries the whole rest first, then 16 halving steps: a fit moves the end forward, a
		// failure moves it back. For from = 0 and end 8, failing at 8 tries 4, and fitting there
		// tries 6.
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
	 * Returns null if the Quad, built from the end points and unit tangents (1, f'(x)), is farther
	 * than tolerance from the graph at the half, quarter or three-quarter x.
	 */
	private IConnectorShape approximate(double from, double to)
	{
		Point p1 = new Point(from, function.evaluate(from));
		Point p2 = new Point(to, function.evaluate(to));
		Vector t1 = new Vector(1, derivative.evaluate(from)).setLength(1);
		Vector t2 = new Vector(1, derivative.evaluate(to)).setLength(1);

		Quad q = new Quad(p1, t1, t2, p2);
		double xA = from + (to - from) / 2;
		if (q.distance(new Point(xA, function.evaluate(xA))) > tolerance)
			return null;

		double xB = from + (to - from) * 1.0 / 4.0;
		if (q.distance(new Point(xB, function.evaluate(xB))) > tolerance)
			return null;

		double xC = from + (to - from) * 3.0 / 4.0;
		if (q.distance(new Point(xC, function.evaluate(xC))) > tolerance)
			return null;

		return q;
	}
}
