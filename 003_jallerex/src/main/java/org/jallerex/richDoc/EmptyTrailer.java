/*
 * A PrintTrailer that draws nothing and takes no space, since measure and getHeight both return 0,
 * so pages give up no room to a header.
 */
package org.jallerex.richDoc;

import java.awt.Graphics2D;

import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;

public class EmptyTrailer implements PrintTrailer {

	@Override
	public void draw(Graphics2D g, double width, Point pos, int page, IViewElement root) {
	}

	@Override
	public double measure(Graphics2D g, IViewElement root, int page, IViewElement rootViewPart) {
		return 0;
	}

	@Override
	public double getHeight() {
		return 0;
	}

}
