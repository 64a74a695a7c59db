/*
 * Renders bullets that are text labels. getSize measures the subclass's getBulletText string in
 * the given font, and draw paints the same string, so measurement and drawing stay consistent.
 */
package org.jallerex.richDoc.view.bullets;

import java.awt.Font;
import java.awt.FontMetrics;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.swing.MySwingUtils;

public abstract class NumberingBullet extends Bullet {
	public Size getSize(Font font, IMeasureContext measureContext,
			int paragraphNumber) {
		FontMetrics metrics = measureContext.getGraphics().getFontMetrics(font);
		// The label's string bounds from the measure context's graphics give the size, so it
		// changes with the label's length, for example "10." against "9.".
		return MySwingUtils.getSize(metrics.getStringBounds(getBulletText(paragraphNumber),measureContext.getGraphics()));
	}

	public void draw(Point bulletLocation, Font font, DrawContext context,
			IViewElement text, int paragraphNumber) {
		// Sets the font before drawing, so the string is drawn in the same font that getSize
		// measured with.
		context.getGraphics().setFont(font);
		String bulletText = getBulletText(paragraphNumber);
		// drawString treats the location as the left end of the text baseline.
		context.getGraphics().drawString(bulletText,
				(float) bulletLocation.getX(),
				(float) bulletLocation.getY());
	}

}
