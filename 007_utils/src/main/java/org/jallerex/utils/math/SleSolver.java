/*
 * Solves a square linear system by Gaussian elimination with partial pivoting, working in place on
 * the given arrays. solve() clears each column below its diagonal with doStep(), which first calls
 * doPivotation() to swap in the row with the largest magnitude in that column, then
 * back-substitutes with doBackward(). The returned array is rhs itself, now holding the unknowns.
 * A pivot below eps, including the last diagonal after elimination, raises SingularityException.
 */
package org.jallerex.utils.math;

import org.jallerex.utils.lang.SingularityException;

public class SleSolver
{
	/**
	 * Stored column-major: matrix[c][r] is the coefficient of unknown c in equation r.
	 */
	private double[][] matrix;
	private double[] rhs;

	double eps = 1.E-12;

	public SleSolver(double[][] matrix, double[] rhs)
	{
		this.matrix = matrix;
		this.rhs = rhs;
	}

	public double[] solve() throws SingularityException
	{
		for (int i = 0; i < rhs.length - 1; i++)
			doStep(i);
		if (Math.abs(matrix[rhs.length - 1][rhs.length - 1]) < eps)
			throw new SingularityException();
		for (int i = rhs.length - 1; i >= 0; i--)
			doBackward(i);

		return rhs;
	}

	private void doBackward(int row)
	{
		for (int i = row + 1; i < rhs.length; i++)
			rhs[row] -= rhs[i] * matrix[i][row];
		rhs[row] = rhs[row] / matrix[row][row];
	}

	private void doStep(int row) throws SingularityException
	{
		doPivotation(row);
		double pivot = matrix[row][row];
		for (int i = row + 1; i < rhs.length; i++)
		{
			double c = matrix[row][i] / pivot;
			for (int j = row; j < rhs.length; j++)
				matrix[j][i] -= c * matrix[j][row];
			rhs[i] -= c * rhs[row];
		}
	}

	private void doPivotation(int column) throws SingularityException
	{
		int bestRow = 0;
		double pivot = 0;
		for (int row = column; row < rhs.length; row++)
		{
			double ax = Math.abs(matrix[column][row]);
			if (ax > pivot)
			{
				pivot = ax;
				bestRow = row;
			}
		}

		if (pivot < eps)
			throw new SingularityException();
		if (bestRow != column)
		{
			for (int i = column; i < rhs.length; i++)
			{
				double x = matrix[i][column];
				matrix[i][column] = matrix[i][bestRow];
				matrix[i][bestRow] = x;
			}
			double x = rhs[column];
			rhs[column] = rhs[bestRow];
			rhs[bestRow] = x;
		}
	}

	public static void main(String[] args)
	{
		try
		{
			new Test().test();
		}
		catch (SingularityException e)
		{
			e.printStackTrace();
		}
	}

	private static class Test
	{
		public void test() throws SingularityException
		{
			test2();
		}

		private void test1() throws SingularityException
		{
			double[] result = new SleSolver(new double[][]
			{
				{ 2, 1 },
				{ 3, 5 } },
			new double[]
			{ 8, 11 }).solve();
			System.out.println("" + result[0] + ", " + result[1]);
		}

		private void test2() throws SingularityException
		{
			// The inner arrays are columns, so the system is x + 5y = 11, 2x + 3y = 8; pivoting
			// swaps the rows, elimination leaves 3.5y = 7, and the output is 1.0, 2.0.
			double[] result = new SleSolver(new double[][]
			{
				{ 1, 2 },
				{ 5, 3 } },
			new double[]
			{ 11, 8 }).solve();
			System.out.println("" + result[0] + ", " + result[1]);
		}
	}
}
