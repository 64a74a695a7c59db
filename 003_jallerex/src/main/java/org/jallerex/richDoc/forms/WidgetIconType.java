/*
 * Each constant defines the size, baseline ascent and drawing of one kind of widget icon, all
 * based on the font size or the bounds it is given. RADIO is a square as wide as the font size,
 * drawn as an outlined white circle with a filled dot when its radio button is selected.
 */
package org.jallerex.richDoc.forms;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Ellipse;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public enum WidgetIconType {
	RADIO {
		public Size measure(float fontSize, IMeasureContext context) {
			return new Size(fontSize, fontSize);
		}

		public double getAscent(float fontSize, IMeasureContext context) {
			return 0.9 * fontSize;
		}

		// With a width of 15: the stroke is 1 wide, the circle is inset by 1.5 (12 across) and the
		// dot is inset by 5 (5 across). The caller's stroke is restored at the end.
		public void draw(Rectangle bounds, DrawContext context,
				WidgetIconView view) {
			Graphics2D g = context.getGraphics();
			Stroke oldStroke = g.getStroke();
			g.setStroke(new BasicStroke((float) (bounds.getWidth() / 15)));
			double outer = bounds.getWidth() / 10.0;
			double inner = bounds.getWidth() / 3.0;
			Ellipse ell = new Ellipse(bounds.inflate(-outer, -outer));
			g.setColor(Color.WHITE);
			g.fill(ell.toAwt());
			g.setColor(Color.BLACK);
			g.draw(ell.toAwt());
			// Requires the icon to have a RadioButton style ancestor; the selected state is read
			// on every draw.
			if (view.getModel().getStyleAncestorOfType(RadioButton.class)
					.isSelected())
				g.fill(new Ellipse(bounds.inflate(-inner, -inner)).toAwt());
			g.setStroke(oldStroke);
		}
	};

	public abstract Size measure(float fontSize, IMeasureContext context);

	public abstract double getAscent(float fontSize, IMeasureContext context);

	public abstract void draw(Rectangle bounds, DrawContext context,
			WidgetIconView view);
}
