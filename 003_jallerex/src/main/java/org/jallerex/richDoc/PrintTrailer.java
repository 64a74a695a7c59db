/*
 * The contract for a printed page header: measure sizes it for a page, getHeight reports that
 * size, and draw paints it at a given position and width.
 */
package org.jallerex.richDoc;

import java.awt.Graphics2D;

import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;

public interface PrintTrailer {
	void draw(Graphics2D g, double width, Point pos, int page, IViewElement root);
	double measure(Graphics2D g, IViewElement root, int page, IViewElement rootViewPart);
	double getHeight();
}
