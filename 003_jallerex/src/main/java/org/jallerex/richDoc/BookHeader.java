/*
 * Draws a running page header for printing. measure takes the root's font and sets the header
 * height to twice the height of an "x", and draw then uses those cached metrics, so measure has to
 * run before draw. The header is a hairline under one line of text that holds the page number and
 * a title.
 */
package org.jallerex.richDoc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class BookHeader implements PrintTrailer {

	private Font font;
	private FontMetrics fm;
	private double textHeight;
	private double headerHeight;

	public void draw(Graphics2D g, double width, Point pos, int page, IViewElement root) {
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(0.25f));
		g.setFont(font);
		Rectangle rect = new Rectangle(pos, new Size(width, textHeight));
		g.draw(rect.getBottomEdge().toAwt());
		
		// The text starts one five-digit-number width in from the left, which leaves room for the
		// page number.
		double w = width - fm.getStringBounds("00000", g).getWidth() * 2;

		String pageText = String.valueOf(page + 1);
		// Page indexes start at 0, so index 0 prints "1" at the left next to the document title.
		// Odd indexes print the number right-aligned next to the section subtitle.
		boolean even = page % 2 == 0;
		String left = getTitle(root.getModel());
		String right = getSubTitle(root.getModel());
		double rightX;
		String line;
		if (even) {
			rightX = 0;
			line = left;
		} else {
			rightX = width - fm.getStringBounds(pageText, g).getWidth();
			line = right;
		}
		g.drawString(pageText, (float) (pos.getX() + rightX), (float) (pos.getY() + textHeight - fm.getDescent()));
		if (line != null) {
			g.drawString(line, (float) (pos.getX() + (width - w) / 2), (float) (pos.getY() + textHeight - fm.getDescent()));
		}
	}

	private String getTitle(IContentElement root) {
		Document document = ContentElement.getDocument(root);
		return document.getTitleMarkup();
	}

	/**
	 * Walks up the content parents, with each Section replacing the title found so far. It stops
	 * at the element whose parent is the Document, and that element's own title is not used. If
	 * there is no Section below that level, the result is null and no subtitle is drawn.
	 */
	private String getSubTitle(IContentElement child, String subTitle) {
		if (child.getContentParent() instanceof Document) {
			return subTitle;
		}
		if (child instanceof Section) {
			return getSubTitle(child.getContentParent(), ((Section) child).getDecoratedTitle());
		}
		return getSubTitle(child.getContentParent(), subTitle);
	}

	private String getSubTitle(IContentElement root) {
		return getSubTitle(root, null);
	}

	public double measure(Graphics2D g, IViewElement root, int page, IViewElement rootViewPart) {
		font = root.getFont(null);
		fm = g.getFontMetrics(font);
		textHeight = fm.getStringBounds("x", g).getHeight();
		headerHeight = textHeight * 2;
		return headerHeight;
	}

	@Override
	public double getHeight() {
		return headerHeight;
	}
}
