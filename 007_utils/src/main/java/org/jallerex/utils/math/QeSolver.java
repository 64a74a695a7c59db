package org.jallerex.utils.math;

/**
 * Real roots of a x² + b x + c = 0, in ascending order. With a = 0 the linear equation is solved;
 * an equation without a real root (or with every x a root) gives an empty array.
 */
public class QeSolver
{
	private double a, b, c;

	public QeSolver(double a, double b, double c)
	{
		this.a = a;
		this.b = b;
		this.c = c;
	}

	public double[] solve()
	{
		if (a == 0)
			return b == 0 ? new double[0] : new double[] { -c / b };
		double d = b * b - 4 * a * c;
		if (d < 0)
			return new double[0];
		if (d == 0)
			return new double[] { -b / (2 * a) };
		// The root away from zero first, the other from Vieta's product, so that no two nearly
		// equal numbers are subtracted.
		double q = -(b + Math.copySign(Math.sqrt(d), b)) / 2;
		double x1 = q / a, x2 = c / q;
		return x1 < x2 ? new double[] { x1, x2 } : new double[] { x2, x1 };
	}
}
