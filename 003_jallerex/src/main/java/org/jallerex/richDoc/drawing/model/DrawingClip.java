/*
 * Groups drawing elements in one container whose XML contains a geometry section. The children
 * whose style parent is the clip's DrawingClipGeometry are written inside that section, and all
 * other children are written after it. When reading, the XmlHandler accepts registered object tags
 * and geometry, and passes geometry to DrawingClipGeometry's handler, which attaches itself to the
 * clip. The clip has no position of its own, so moving it moves each child. It offers no snap
 * points, and listener registration and snap point creation throw UnsupportedOperationException.
 */
package org.jallerex.richDoc.drawing.model;

import java.util.Locale;

import org.jallerex.richDoc.drawing.view.DrawingClipView;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Scriptable;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

@SuppressWarnings("rawtypes")
public class DrawingClip
		extends CompoundContentElement<IDrawingElement>
		implements ICompoundDrawingElement<IDrawingElement>, Scriptable
{
	/**
	 * Set by DrawingClipGeometry.XmlHandler during reading; null for a clip built in code.
	 */
	DrawingClipGeometry geometry;
	
	public DrawingClip(String tag, String clazz, String id, String userId) {
		super(tag, clazz, id, userId);
	}

	public DrawingClip() {
		super("clip");
	}
	
	@Override
	public boolean isLinkable() {
		return false;
	}
	
	@Override
	public SnapPoint[] getSnapPoints() {
		return new SnapPoint[0];
	}

	@Override
	public void addChangedListener(GeometryChangedListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeChangedListener(GeometryChangedListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SnapPoint createSnapPoint(String type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new DrawingClipView(this, parent, styles);
	}
	
	protected Drawing getDrawing() {
		return getAncestorOfType(Drawing.class);
	}

	@Override
	protected void writeChildren(WriteXmlContext context) {
		XmlWriter writer = context.getWriter();
		// children styled by the clip geometry are written inside the geometry element, which
		// keeps the class, ids and style it was read with
		if (geometry != null) {
			// Either branch opens a geometry element, which is closed after the first loop.
			geometry.openXml(context);
		} else {
			writer.writeStartElement("geometry", new String[0]);
		}
		for (IDrawingElement element : children) {
			// When geometry is null, children whose style parent is also null end up inside the
			// bare geometry element.
			if (element.getStyleParent() == geometry) {
				element.writeXml(context);
			}
		}
		writer.writeEndElement("geometry");
		// The remaining children follow the geometry element, so after a save the geometry-styled
		// children come first.
		for (IDrawingElement element : children) {
			if (element.getStyleParent() != geometry) {
				element.writeXml(context);
			}
		}
	}

	public static class XmlHandler
			extends CompoundContentElement.XmlHandlerBase
	{
		private DrawingClip clip;

		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes)
		{
			// The base handler gets the nearest ICompoundContentElement style ancestor of the
			// parent.
			super(context, tagName, attributes, StyleElement.getStyleAncestorOfType(
					parent,	ICompoundContentElement.class));
			clip = (DrawingClip)element;
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale)
		{
			return new DrawingClip(tagName, clazz, id, userId);
		}
		
		@Override
		protected boolean acceptsObject(String tagName) {
			// Accepts any tag in the document's object registry, plus geometry.
			return context.getDocument().getObjectRegistry().isRegisteredObjectTag(tagName)
					|| "geometry".equals(tagName);
		}
		
		@Override
		protected IElementHandler createObjectHandler(String tagName,
				Attributes attributes) 
		{
			// Geometry is read by its own handler, which sets the clip's geometry field; every
			// other tag is created through the registry with the clip as parent.
			if (tagName.equals("geometry")) {
				return new DrawingClipGeometry.XmlHandler(context, clip, tagName, attributes);
			}
			return context.getDocument().getObjectRegistry().createHandler(
					context, tagName, attributes, clip);
		}

	}

	@Override
	public void move(Point offset) {
		// Each child is moved by the same offset.
		for (IDrawingElement e : children) {
			e.move(offset);
		}
	}

	public DrawingClipGeometry getGeometry() {
		// Null unless a geometry element was read.
		return geometry;
	}
}
