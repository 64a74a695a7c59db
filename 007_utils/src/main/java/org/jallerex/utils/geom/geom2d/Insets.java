package org.jallerex.utils.geom.geom2d;

/**
 * Margins on the four sides, given in the order left, top, right, bottom.
 */
public class Insets {
	private double left;
	private double top;
	private double right;
	private double bottom;

	public Insets(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public Insets(java.awt.Insets insets) {
		this(insets.left, insets.top, insets.right, insets.bottom);
	}

	public double getLeft() {
		return left;
	}

	public double getTop() {
		return top;
	}

	public double getRight() {
		return right;
	}

	public double getBottom() {
		return bottom;
	}

	/** Both horizontal margins together. */
	public double getWidth() {
		return left + right;
	}

	/** Both vertical margins together. */
	public double getHeight() {
		return top + bottom;
	}

	public Point getTopLeft() {
		return new Point(left, top);
	}

	public Size getSize() {
		return new Size(getWidth(), getHeight());
	}
}
