/*
 * A real function of one variable: evaluate returns f(x) for the given x.
 */
package org.jallerex.utils.math;

public interface Function
{
	public double evaluate(double x);
}
