/*
 * Result of a nearest-point query: the distance to the point, and the parameter t (position) of
 * the nearest point on the segment.
 */
package org.jallerex.utils.geom.geom2d;

public class Distance
{
	private double distance;
	private double position;

	public Distance(double distance, double position)
	{
		this.distance = distance;
		this.position = position;
	}

	public final double getDistance()
	{
		return distance;
	}

	public final double getPosition()
	{
		return position;
	}

	@Override
	public String toString()
	{
		return "(d=" + distance + ", t=" + position + ")";
	}
}
