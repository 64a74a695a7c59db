/*
 * Defines what every bullet style supplies: its measured size, how to paint it at a location, and
 * a plain-text form, each given the paragraph's zero-based number so numbered styles can vary by
 * position.
 */
package org.jallerex.richDoc.view.bullets;

import java.awt.Font;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

public interface IBullet {
Size getSize(Font font, IMeasureContext measureContext, int paragraphNumber);
void draw(Point bulletLocation, Font font, DrawContext context
		, IViewElement text, int paragraphNumber);
String getBulletText(int paragraphNumber);
}
