/*
 * Holds one shape and a fill flag and draws it at a symbol's placement. The shape is mirrored by
 * negating x, rotated about the origin by quarter turns, moved to position, and then filled or
 * stroked. With the no-argument constructor the shape stays null, so draw and move do nothing
 * unless a subclass overrides them.
 */
package net.ralvazo.jdc.port.symbol;

import java.awt.Graphics2D;

import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

public class Primitive {
	private IShape2D shape;
	private boolean filled;

	public Primitive(IShape2D shape, boolean filled) {
		this.shape = shape;
		this.filled = filled;
	}

	public Primitive() {
	}

	public Primitive(IShape2D shape) {
		this.shape = shape;
	}

	public void draw(Graphics2D g, Point position, int rotation, boolean mirrored) {
		if (shape != null) {
			IShape2D shape = this.shape;
			if (mirrored) {
				shape = shape.scale(new Size(-1, 1));
			}
			if (rotation != 0) {
				shape = shape.rotate(Point.ZERO, Math.PI / 2 * rotation);
			}
			shape = shape.move(position);
			if (filled) {
				g.fill(shape.toAwt());
			} else {
				g.draw(shape.toAwt());
			}
		}
	}

	public void move(Point point) {
		if (shape != null) {
			shape = shape.move(point);
		}
	}
}
