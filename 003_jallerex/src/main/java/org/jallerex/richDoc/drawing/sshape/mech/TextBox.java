package org.jallerex.richDoc.drawing.sshape.mech;

import org.jallerex.utils.geom.geom2d.Anchor;
import org.jallerex.utils.geom.geom2d.Point;

/**
 * A label of a smart shape: the text is placed so that its anchor point lies on point.
 */
public class TextBox {
	private Point point;
	private String text;
	private Anchor anchor;

	public TextBox(Point point, String text, Anchor anchor) {
		this.point = point;
		this.text = text;
		this.anchor = anchor;
	}

	public Point getPoint() {
		return point;
	}

	public String getText() {
		return text;
	}

	public Anchor getAnchor() {
		return anchor;
	}
}
