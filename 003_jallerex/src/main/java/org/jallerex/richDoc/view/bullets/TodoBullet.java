/*
 * Draws a checkbox bullet sized from the font: an empty square for open items, or a square with a
 * check mark when done. It also gives a "[ ]" or "[x]" text form.
 */
package org.jallerex.richDoc.view.bullets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class TodoBullet extends Bullet {
	private boolean done;

	public TodoBullet(boolean done) {
		this.done = done;
	}

	private double getSize(Font font) {
		// Uses the integer point size, so a 12pt font gives a 9.6 square.
		return font.getSize() * 0.8;
	}

	public Size getSize(Font font, IMeasureContext measureContext,
			int paragraphNumber) {
		return new Size(getSize(font), getSize(font));
	}

	public void draw(Point bulletLocation, Font font, DrawContext context
			,IViewElement text, int paragraphNumber) {
		// Without a text element the square keeps the graphics' current color; otherwise it takes
		// the element's foreColor style, which must be a Color for the cast to succeed.
		if (text != null)
			context.getGraphics().setColor((Color) text.getStyleValue("foreColor",context));
		double size = getSize(font);
		Stroke oldStroke = context.getGraphics().getStroke();
		context.getGraphics()
				.setStroke(new BasicStroke((float) getStrokeWidth(font)));
		// Offsetting by -size moves the square up, so its bottom-left corner is at the location
		// and its top edge is size above it.
		context
				.getGraphics()
				.draw(new Rectangle(bulletLocation, new Size(size,size)).offset(new Point(0, -size)).toAwt());
		if (done)
			drawCheck(context.getGraphics(), bulletLocation.getX(), bulletLocation.getY()-size, size);
		// Restores the stroke only after the check mark is drawn, so the check uses the same line
		// width as the box.
		context.getGraphics().setStroke(oldStroke);
	}

	/**
	 * Draws a two-segment tick inset by 20% of the size from the top-left corner (x, y). For size
	 * 10 it runs from (2,5) down to (5,8) and up to (8,2), relative to the corner.
	 */
	private void drawCheck(Graphics2D g, double x, double y, double size) {
		double MARGIN = 0.2 * size;
		GeneralPath path = new GeneralPath();
		path.moveTo((float)(x + MARGIN), (float)(y + size / 2));
		path.lineTo((float)(x + size / 2), (float)(y + size - MARGIN));
		path.lineTo((float)(x + size - MARGIN), (float)(y + MARGIN));
		g.draw(path);

	}

	private double getStrokeWidth(Font font) {
		// Scales the line width with the font, giving 0.96 at 12pt.
		return font.getSize() * 0.08;
	}

	public String getBulletText(int paragraphNumber) {
		return "[" + (done ? "x" : " ") + "]";
	}

}
