/*
 * Narrows the transform return types of IShape2D to IConnectorShape, so segments can be
 * transformed without casts. It adds queries by parameter t: point, tangent, nearest point with
 * its parameter, subsegment, and the parameters at a given distance along the segment.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.geom.AffineTransform;

public interface IConnectorShape extends IShape2D
{
	public IConnectorShape move(Point offset);
	public IConnectorShape scale(double scale);
	public IConnectorShape scale(Size scale);
	public IConnectorShape rotate(Point center, double angle);

	public double getTangentAngle(double t);

	public Point getPoint(double t);

	public Distance conDistance(Point point);
	
	public IConnectorShape getSubsegment(double t0, double t1);
	
	/**
	 * Returns the parameters lying dist away from t along the segment; in Line this can be two,
	 * one, or null.
	 */
	public double[] pointsOfDistance(double t, double dist);
	
	public Rectangle getBoundingRect(boolean ctrlPoints);

	public Vector getTangent(double t);
	
	/**
	 * Applies affine transformation
	 */
	public IConnectorShape transform(AffineTransform t);
	
	public IConnectorShape clone();
}
