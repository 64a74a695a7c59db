/*
 * Maps a value by subtracting origin and then multiplying by scale; transformInverse undoes this.
 * With origin 10 and scale 2, transform(15) gives 10 and transformInverse(10) gives 15.
 */
package org.jallerex.utils.lang;

public class LinearTransform
{
	private double origin;
	private double scale;

	public LinearTransform(double origin, double scale)
	{
		this.origin = origin;
		this.scale = scale;
	}
	
	public double getOrigin()
	{
		return origin;
	}
	
	public double getScale()
	{
		return scale;
	}
	
	public double transform(double value)
	{
		return (value - origin) * scale;
	}
	
	public double transformInverse(double value)
	{
		return value / scale + origin;
	}

	public LinearTransform inverse()
	{
		return new LinearTransform(-origin * scale, 1 / scale);
	}
	
	public static final LinearTransform IDENTITY = new LinearTransform(0, 1);
}
