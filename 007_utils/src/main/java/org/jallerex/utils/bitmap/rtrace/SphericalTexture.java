package org.jallerex.utils.bitmap.rtrace;

import java.awt.Color;

// texture of a sphere, given per face of the enclosing cube
public interface SphericalTexture
{
	enum Segment
	{
		LEFT, RIGHT,
		TOP, BOTTOM,
		FRONT, BACK
	}

	/**
	 * The segment decides which point coordinates arrive as x and y; see RayTracer.getColor.
	 */
	Color getColor(Segment seg, double x, double y);
}
