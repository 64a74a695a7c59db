/*
 * A plane curve over a parameter range, giving the point and a vector, used as the tangent
 * direction, at parameter t.
 */
package org.jallerex.utils.math;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.DoubleRange;

public interface ParametricCurve2D
{
	public DoubleRange getRange();

	public Point getPoint(double t);

	public Vector getVector(double t);
}
