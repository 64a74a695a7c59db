/*
 * Integer point with value equality, for use as a hash key; plus and minus return new points.
 */
package org.jallerex.utils.geom.geom2d;

/**
 * Immutable integer point, such as a cell position; usable as a hash key.
 */
public class IntPoint {
	private int x;
	private int y;

	public IntPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public IntPoint plus(int dx, int dy) {
		return new IntPoint(x + dx, y + dy);
	}

	public IntPoint minus(int dx, int dy) {
		return new IntPoint(x - dx, y - dy);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntPoint))
			return false;
		IntPoint p = (IntPoint) obj;
		return x == p.x && y == p.y;
	}

	@Override
	public int hashCode() {
		// Example: (1, 2) hashes to 1*31+2 = 33, as does (0, 33), so such points share a bucket
		// while equals still tells them apart.
		return x * 31 + y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
