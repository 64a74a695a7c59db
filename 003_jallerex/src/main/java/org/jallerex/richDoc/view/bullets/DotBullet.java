/*
 * Draws a round bullet, filled or outlined, whose size scales with the paragraph font, and gives
 * "*" or "o" as its plain-text form.
 */
package org.jallerex.richDoc.view.bullets;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Stroke;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.swing.GrUtils;

public class DotBullet extends Bullet {
	private boolean full;

	public DotBullet(boolean full) {
		this.full = full;
	}

	public Size getSize(Font font, IMeasureContext measureContext,
			int paragraphNumber) {
		// The size ignores the paragraph number, because every dot of a style looks the same.
		return new Size(getBulletSize(font), getBulletSize(font));
	}

	private double getBulletSize(Font font) {
		// Uses the fractional point size, so a 12pt font gives a 4.8 by 4.8 dot.
		return font.getSize2D() * 0.4;
	}

	public void draw(Point bulletLocation, Font font, DrawContext context,
			IViewElement text, int paragraphNumber) {
		FontMetrics metrics = context.getGraphics().getFontMetrics(font);
		// The height of a space in this font sets the outline thickness below, so hollow dots
		// thicken as the font grows.
		double fontHeight = metrics.getStringBounds(" ",
				context.getGraphics()).getHeight();
		double size = getBulletSize(font);
		// The center lies one radius right of the location and 3/4 of the size above it, so the
		// circle's bottom sits size/4 above the location's y. At 12pt the offset is (2.4, -3.6).
		Point center = bulletLocation.plus(size / 2, -3 * size / 4);
		Circle cir = new Circle(center, size / 2);
		if (full) {
			context.getGraphics().fill(cir.toAwt());
		} else {
			// The stroke is saved and restored, so the thicker outline stroke does not carry over
			// to whatever the context draws next.
			Stroke oldStroke = context.getGraphics().getStroke();
			context.getGraphics().setStroke(
					new BasicStroke((float) (fontHeight / 15)));
			GrUtils.drawShape(context.getGraphics(), cir.toAwt());
			context.getGraphics().setStroke(oldStroke);
		}
	}

	public String getBulletText(int paragraphNumber) {
		return full ? "*" : "o";
	}

	
}
