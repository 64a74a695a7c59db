/*
 * Placeholder symbol that carries an error message and has no owning library. It draws a red
 * filled circle of radius 100 at the origin and reports a 200 by 200 border centred on the origin
 * that encloses the circle. draw puts the caller's colour back afterwards.
 */
package net.ralvazo.jdc.port.symbol;

import java.awt.Color;
import java.awt.Graphics2D;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Rectangle;

public class BadSymbol extends Symbol {
	private String message;

	public BadSymbol(String message) {
		super(null);
		this.message = message;
	}

	@Override
	public Rectangle getBorderWithPins() {
		return new Rectangle(-100, -100, 200, 200);
	}

	public void draw(DrawContext context) {
		Graphics2D g = context.getGraphics();
		Color c = g.getColor();
		g.setColor(Color.RED);
		g.fill(new Circle(0, 0, 100).toAwt());
		g.setColor(c);
	}

	public String getMessage() {
		return message;
	}
}
