/*
 * Draws a shaded sphere into a BufferedImage by casting one ray per pixel along the z axis and
 * lighting each hit with an ambient plus diffuse term. Its color comes from setColor, or, when
 * that is null, from the cube-mapped texture set by setTexture and read through getColor, so one
 * of the two must be set before drawSphere.
 */
package org.jallerex.utils.bitmap.rtrace;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.TreeMap;

import org.jallerex.utils.bitmap.rtrace.SphericalTexture.Segment;
import org.jallerex.utils.geom.geom3d.Line;
import org.jallerex.utils.geom.geom3d.Point;
import org.jallerex.utils.geom.geom3d.Sphere;

public class RayTracer
{
	private BufferedImage image;
	private SphericalTexture texture;
	private Color color;

	public RayTracer(BufferedImage image)
	{
		this.image = image;
	}

	public RayTracer setTexture(SphericalTexture texture)
	{
		this.texture = texture;
		return this;
	}

	public RayTracer setColor(Color color)
	{
		this.color = color;
		return this;
	}

	/**
	 * The radius is w/2 and the center sits at (w/2, h/2) inside the box at (x, y), which must lie
	 * within the image; pixels whose ray misses the sphere keep their old value.
	 */
	public void drawSphere(int x, int y, int w, int h, double ambient)
	{
		final double rad = (double)w / 2.0;
		final Sphere s = new Sphere(new Point(0, 0, 0), rad);

		final double irad = 1.0 / rad;
		final double diffuse = 1.0 - ambient;
		for (int i = 0; i < w; i++)
		{
			for (int j = 0; j < h; j++)
			{
				double xx = i - rad;
				double yy = j - (double)h / 2;
				Line v = new Line(new Point(xx, yy, 0),
						new Point(xx, yy, 1));
				Point p = s.nearestIntersect(v);
				if (p != Point.INVALID)
				{
					Line light = new Line(new Point(0,0,0),
							new Point(1,1,1.5));
					Line normal = new Line(new Point(0,0,0), p);

					// angle between light and normal
					double sangle = -normal.scalarProd(light);
					// Surfaces facing away from the light get only the ambient term.
					if (sangle < 0) sangle = 0;

					// With ambient 0.3 the diffuse weight is 0.7, so sangle 0.5 gives 0.65 and a
					// red of 200 becomes 130.
					double intensity = ambient + diffuse * sangle;
					Color color = getColor(p.scale(irad));
					int r = (int)(intensity * color.getRed());
					int g = (int)(intensity * color.getGreen());
					int b = (int)(intensity * color.getBlue());

					Color pcolor = new Color(r, g, b);
					image.setRGB(x + i, y + j, pcolor.getRGB());
				}
			}
		}
	}

    private Color getColor(Point point)
    {
	    if (color != null)
		    return color;

	    double s3 = Math.sqrt(3.0);
	    TreeMap<Double, Segment> table = new TreeMap<>();
	    // Keys are absolute coordinates, so lastKey picks the dominant axis; on a tie the later
	    // put wins, so equal positive x and y give BOTTOM.
	    if (point.getX() > 0) table.put(  point.getX(),  Segment.RIGHT);
	    if (point.getX() < 0) table.put(- point.getX(),  Segment.LEFT);
	    if (point.getY() > 0) table.put(  point.getY(),  Segment.BOTTOM);
	    if (point.getY() < 0) table.put(- point.getY(),  Segment.TOP);
	    if (point.getZ() > 0) table.put(  point.getZ(),  Segment.BACK);
	    if (point.getZ() < 0) table.put(- point.getZ(),  Segment.FRONT);

	    // point on the cube
	    double p = table.lastKey();
	    Segment segment = table.get(p);
	    point = (new Line(Point.ZERO, point)).getPoint(1.0 / s3 / p).scale(s3);
	    // Maps each coordinate from -1..1 to 0..1, so -1 becomes 0, 0 becomes 0.5 and 1 becomes 1.
	    point = point.scale(0.5).plus(new Point(0.5, 0.5, 0.5));

	    switch (segment)
	    {
		    case  RIGHT:  return texture.getColor(segment,  point.getY(),  point.getZ());
		    case  FRONT:  return texture.getColor(segment,  point.getX(),  point.getY());
		    case  LEFT:   return texture.getColor(segment,  point.getY(), -point.getZ());
		    case  BACK:   return texture.getColor(segment, -point.getX(),  point.getY());
		    case  TOP:    return texture.getColor(segment,  point.getX(),  point.getZ());
		    case  BOTTOM: return texture.getColor(segment,  point.getX(),  point.getZ());
	    }

	    // All six segments have a case, so this return only satisfies the compiler.
	    return texture.getColor(segment, 0, 0);
    }
}
