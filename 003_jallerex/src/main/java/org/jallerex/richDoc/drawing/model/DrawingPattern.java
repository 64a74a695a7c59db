/*
 * Uses a Drawing as a Fill tied to a rectangle. The rectangle is written as extra attributes on
 * the pattern's start element and parsed back by its XmlHandler, which also registers the pattern
 * with the enclosing Drawing through addPattern.
 */
package org.jallerex.richDoc.drawing.model;

import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.xml.sax.Attributes;

public class DrawingPattern extends Drawing implements Fill {
	private Rectangle rectangle;

	public DrawingPattern(Rectangle rectangle) {
		super("drawingPattern");
		this.rectangle = rectangle;
	}

	private DrawingPattern(String tagName, String clazz, String id,
			String userId) {
		super(tagName, clazz, id, userId, null);
	}

	/**
	 * Adds the elements to a new Drawing in argument order.
	 */
	public static Drawing createNew(IDrawingElement... elements) {
		Drawing drawing = new Drawing();
		for (IDrawingElement e : elements) {
			drawing.addChild(e);
		}
		return drawing;
	}
	
	@Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		// The rectangle's attributes follow the base attributes on the same start element.
		rectangle.write(context.getWriter(), null);
	}

	public static class XmlHandler extends Drawing.XmlHandler {

		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) {
			super(context, tagName, attributes);
			// The pattern replaces the element made by the base handler, so the children read next
			// are added to it.
			DrawingPattern pattern = new DrawingPattern(tagName,
					attributes.getValue("class"), attributes.getValue("id"),
					attributes.getValue("userId"));
			// Only the pattern built here receives a parsed rectangle.
			pattern.rectangle = Rectangle.parse(attributes);
			element = pattern;
			((Drawing) parent).addPattern(pattern);
		}

	}
	
	
	public Rectangle getRectangle() {
		return rectangle;
	}
}
