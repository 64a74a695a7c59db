/*
 * A named sequence of double samples that grows by appending points and reports the value range it
 * covers.
 */
package org.jallerex.plot;

import org.jallerex.utils.lang.DoubleRange;

public interface IVector
{
	abstract public String getName();
	abstract public String getBareName();
	abstract public double[] getPoints();
	abstract public int size();
	abstract public void add(double point);
	abstract public DoubleRange getRange();
}
