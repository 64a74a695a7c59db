package org.jallerex.richDoc.drawing.sshape.meter;

import java.awt.Color;

import org.jallerex.utils.geom.geom2d.IShape2D;

/**
 * A part of a smart shape with its own fill: from color at the top to color2 at the bottom. Without
 * colors only the outline is drawn.
 */
public class ColoredShape {
	private IShape2D shape;
	private Color color;
	private Color color2;

	public ColoredShape(IShape2D shape) {
		this(shape, null, null);
	}

	public ColoredShape(IShape2D shape, Color color, Color color2) {
		this.shape = shape;
		this.color = color;
		this.color2 = color2;
	}

	public IShape2D getShape() {
		return shape;
	}

	public Color getColor() {
		return color;
	}

	public Color getColor2() {
		return color2;
	}
}
