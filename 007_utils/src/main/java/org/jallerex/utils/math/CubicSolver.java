package org.jallerex.utils.math;

import java.util.Arrays;

/**
 * Real roots of a x³ + b x² + c x + d = 0, in ascending order; a = 0 falls back to QeSolver.
 */
public class CubicSolver
{
	private double a, b, c, d;

	public CubicSolver(double a, double b, double c, double d)
	{
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}

	public double[] solve()
	{
		if (a == 0)
			return new QeSolver(b, c, d).solve();
		// Substituting x = t - b/3a gives the depressed cubic t³ + p t + q = 0.
		double shift = b / (3 * a);
		double p = (3 * a * c - b * b) / (3 * a * a);
		double q = (2 * b * b * b - 9 * a * b * c + 27 * a * a * d) / (27 * a * a * a);
		double[] t;
		if (p == 0)
			t = new double[] { Math.cbrt(-q) };
		else
		{
			double disc = q * q / 4 + p * p * p / 27;
			if (disc > 0)
			{
				// One real root (Cardano).
				double s = Math.sqrt(disc);
				t = new double[] { Math.cbrt(-q / 2 + s) + Math.cbrt(-q / 2 - s) };
			}
			else
			{
				// Three real roots, some of them double (trigonometric form); p < 0 here.
				double m = 2 * Math.sqrt(-p / 3);
				double phi = Math.acos(Math.max(-1, Math.min(1, 3 * q / (p * m)))) / 3;
				t = new double[3];
				for (int k = 0; k < 3; k++)
					t[k] = m * Math.cos(phi - 2 * Math.PI * k / 3);
			}
		}
		for (int i = 0; i < t.length; i++)
			t[i] -= shift;
		Arrays.sort(t);
		return t;
	}
}
