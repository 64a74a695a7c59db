/*
 * A connector in a drawing whose two ends are each either a fixed point or another drawing
 * element, drawn according to a LinkType. Bezier links also keep a length and two angles, and
 * corner or rectangular links keep one extra point. Setters for the type and routing values
 * forward a change to the enclosing Drawing. XML output writes each end as an element ID or as
 * coordinates. XmlHandler rebuilds the link from that XML and resolves element IDs later through
 * ElementReference, so a target can appear after the link in the document.
 */
package org.jallerex.richDoc.drawing.model;

import java.util.ArrayList;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.view.LinkView;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ElementReference;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.ScriptingException;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class Link extends ContentElement implements IDrawingElement {

	@Override
	public boolean isLinkable() {
		return false;
	}

	/**
	 * Fixed start coordinate, written to XML only when getFromObject() returns null.
	 */
	Point from;
	/**
	 * Start element; may still point to an element that has left its drawing, which
	 * getFromObject() filters out.
	 */
	IDrawingElement fromObject;
	Point to;
	IDrawingElement toObject;
	private LinkType type;
	/**
	 * The two bezier angles are in radians and the length is a plain factor; all three are written
	 * to XML only when type is bezier.
	 */
	private double bezierAngle;
	private double bezierBaseAngle;
	private double bezierLength;
	/**
	 * Written to XML only for the corner and rectangular types.
	 */
	private Point rectangularPoint;

	public double getBezierAngle() {
		return bezierAngle;
	}
	public void setBezierAngle(double bezierAngle) {
		this.bezierAngle = bezierAngle;
		fireChange();
	}
	public double getBezierBaseAngle() {
		return bezierBaseAngle;
	}
	public void setBezierBaseAngle(double bezierbaseAngle) {
		this.bezierBaseAngle = bezierbaseAngle;
		fireChange();
	}
	public double getBezierLength() {
		return bezierLength;
	}
	public void setBezierLength(double bezierLength) {
		this.bezierLength = bezierLength;
		fireChange();
	}

	/**
	 * Defaults shared by all three constructors: both ends at the origin, straight routing, a
	 * bezier angle of 30 degrees stored as about 0.5236 radians, and a bezier length of 0.3.
	 */
	public Link() {
		super("link");
		from = Point.ZERO;
		to = Point.ZERO;
		type = LinkType.straight;
		bezierAngle = Math.toRadians(30);
		bezierBaseAngle = 0;
		bezierLength = .3;
		rectangularPoint = Point.ZERO;
	}

	public Link(final String clazz) {
		super("link", clazz);
		from = Point.ZERO;
		to = Point.ZERO;
		type = LinkType.straight;
		bezierAngle = Math.toRadians(30);
		bezierBaseAngle = 0;
		bezierLength = .3;
		rectangularPoint = Point.ZERO;
	}

	/**
	 * Used only by XmlHandler to restore the tag name, class, id and user id read from the
	 * attributes.
	 */
	private Link(final String tagName, final String clazz, final String id, final String userId) {
		super(tagName, clazz, id, userId);
		from = Point.ZERO;
		to = Point.ZERO;
		type = LinkType.straight;
		bezierAngle = Math.toRadians(30);
		bezierBaseAngle = 0;
		bezierLength = .3;
		rectangularPoint = Point.ZERO;
	}

	public LinkType getType() {
		return type;
	}

	public void setType(final LinkType type) {
		this.type = type;
		fireChange();
	}

	/**
	 * Does nothing while the link has no Drawing as content parent, for example when
	 * createNew(type) calls setType before the link is added anywhere.
	 */
	public void fireChange() {
		final ICompoundContentElement parent = getContentParent();
		if (parent instanceof Drawing)
			((Drawing) parent).fireChange();
	}

	@Override
	protected void writeStartElementAttributes(final WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		context.getWriter().writeAttributeString("type", type.toString());
		if (getFromObject() != null)
			context.getWriter().writeAttributeString("from", getFromObject().getID());
		else {
			context.getWriter().writeAttributeString("x1", Drawing.format(from.getX()));
			context.getWriter().writeAttributeString("y1", Drawing.format(from.getY()));
		}
		if (getToObject() != null)
			context.getWriter().writeAttributeString("to", getToObject().getID());
		else {
			context.getWriter().writeAttributeString("x2", Drawing.format(to.getX()));
			context.getWriter().writeAttributeString("y2", Drawing.format(to.getY()));
		}
	}

	@Override
	protected void writeXmlBody(final WriteXmlContext context) {
		// The body depends on the type; a straight link has no body.
		if (type == LinkType.bezier) {
			context.getWriter().writeStartElement("bezier", new String[] { "length", "angle", "baseAngle" },
					new String[] { Drawing.format(bezierLength), Drawing.format(bezierAngle),
							Drawing.format(bezierBaseAngle) });
			context.getWriter().writeEndElement("bezier");
		} else if (type == LinkType.corner || type == LinkType.rectangular)
			rectangularPoint.writePoint(context.getWriter(), "rectangularPoint");
	}

	/**
	 * Handles one link element; the constructor creates the link and adds it to the parent at
	 * once, and child elements then fill in style and routing data.
	 */
	public static class XmlHandler extends ElementHandlerAdapter {

		private Link link;

		public XmlHandler(final DocumentBuildContext context, final IStyleElement parent, final String tagName,
				final Attributes attributes) {
			link = new Link(tagName, attributes.getValue("class"), attributes.getValue("id"), attributes.getValue("userId"));
			// A missing or unknown type attribute gives a straight link.
			link.type = LinkType.fromString(attributes.getValue("type"));
			((ICompoundContentElement) parent).addChild(link);
			final String fromID = attributes.getValue("from");
			if (fromID != null)
				new ElementReference(fromID, context.getReferences()) {

					@Override
					public void update(final Serializer serializer) {
						link.fromObject = (IDrawingElement) serializer.getObject(fromID);
					}
				};
			else {
				final String x1 = attributes.getValue("x1");
				final String y1 = attributes.getValue("y1");
				// Both coordinates are needed; if either is missing the end stays at Point.ZERO.
				if (x1 != null && y1 != null)
					link.from = new Point(Double.parseDouble(x1), Double.parseDouble(y1));
			}
			final String toID = attributes.getValue("to");
			if (toID != null)
				new ElementReference(toID, context.getReferences()) {

					@Override
					public void update(final Serializer serializer) {
						link.toObject = (IDrawingElement) serializer.getObject(toID);
					}
				};
			else {
				final String x2 = attributes.getValue("x2");
				final String y2 = attributes.getValue("y2");
				if (x2 != null && y2 != null)
					link.to = new Point(Double.parseDouble(x2), Double.parseDouble(y2));
			}
		}

		@Override
		public IElementHandler startChildElement(final String tagName, final Attributes attributes) {
			if ("style".equals(tagName)) {
				final MutableStyle style = link.customStyle = new MutableStyle(attributes.getValue("name"));
				return style.new XmlHandler();
			} else if ("bezier".equals(tagName)) {
				link.bezierLength = Double.parseDouble(attributes.getValue("length"));
				link.bezierAngle = Double.parseDouble(attributes.getValue("angle"));
				link.bezierBaseAngle = Double.parseDouble(attributes.getValue("baseAngle"));
				return NOP;
			} else if ("rectangularPoint".equals(tagName)) {
				link.rectangularPoint = Point.parsePoint(attributes);
				return NOP;
			} else
				throw new UnsupportedOperationException("expected <bezier> element");
		}
	}

	public final Point getFrom() {
		return from;
	}

	public final IDrawingElement getFromObject() {
		return fixDeletedObject(fromObject);
	}

	public final IDrawingElement getToObject() {
		return fixDeletedObject(toObject);
	}

	/**
	 * An element counts as attached only while its content parent is a Drawing; otherwise the end
	 * is reported as unbound.
	 */
	private IDrawingElement fixDeletedObject(final IDrawingElement object) {
		if (object == null)
			return null;
		return object.getContentParent() instanceof Drawing ? object : null;
	}

	public final Point getTo() {
		return to;
	}

	public static Link createNew() {
		return createNew(LinkType.straight);
	}

	/**
	 * Sets the end to (1,1) so a fresh link runs diagonally from the origin instead of having zero
	 * length; setType here fires no change because the link has no parent yet.
	 */
	public static Link createNew(final LinkType type) {
		final Link link = new Link();
		link.setType(type);
		link.to = new Point(1, 1);
		return link;
	}

	public static Link createNew(final IDrawingElement from, final IDrawingElement to) {
		return createNew(from, to, null);
	}

	/**
	 * Binds both ends to elements; the fixed coordinates stay at the origin, and clazz may be
	 * null.
	 */
	public static Link createNew(final IDrawingElement from, final IDrawingElement to, final String clazz) {
		final Link link = new Link(clazz);
		link.fromObject = from;
		link.toObject = to;
		return link;
	}

	public Point getRectangularPoint() {
		return rectangularPoint;
	}

	public void setRectangularPoint(final Point rectangularPoint) {
		this.rectangularPoint = rectangularPoint;
		fireChange();
	}

	/**
	 * The end setters, unlike the type and bezier setters, do not call fireChange.
	 */
	public void setFrom(final Point from) {
		this.from = from;
	}

	public void setFromObject(final IDrawingElement fromObject) {
		this.fromObject = fromObject;
	}

	public void setToObject(final IDrawingElement toObject) {
		this.toObject = toObject;
	}

	public void setTo(final Point to) {
		this.to = to;
	}

	@Override
	public void move(final Point vector) {
		from = from.plus(vector);
		to = to.plus(vector);
	}

	@Override
	public SnapPoint[] getSnapPoints() {
		return null;
	}

	@Override
	public void addChangedListener(final GeometryChangedListener listener) {
		listeners.add(listener);
	}

	private ArrayList<GeometryChangedListener> listeners = new ArrayList<GeometryChangedListener>();

	@Override
	public void removeChangedListener(final GeometryChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public SnapPoint createSnapPoint(final String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IViewElement createView(final ICompoundViewElement parent, final IStyles styles) {
		return new LinkView(this, parent, styles);
	}

	@Override
	public ContentElement clone(final CloneContext context) {
		final Link clone = (Link) super.clone(context);
		if (clone.fromObject != null && context.isInContext(clone.fromObject))
			clone.fromObject = context.cloneObject(clone.fromObject);
		if (clone.toObject != null && context.isInContext(clone.toObject))
			clone.toObject = context.cloneObject(clone.toObject);
		return clone;
	}

	@Override
	public boolean relevantProperty(final String propertyName) {
		return "foreColor".equals(propertyName) || StyleTemplate.getInstance().hasProperty(propertyName, "arrowShape", "line");
	}

	@Override
	public Icon getIcon() {
		return type.getIcon();
	}

	@Override
	public String[] getKeys() {
		return new String[] { "x1", "x2", "y1", "y2" };
	}
	
	@Override
	public void putValue(final String key, final Object value) throws ScriptingException {
		if("x1".equals(key)) {
			from = new Point(userToLogTransformX((double) value), from.getY());
			fromObject = null;
		} else
		if("y1".equals(key)) {
			from = new Point(from.getX(), userToLogTransformY((double) value));
			fromObject = null;
		} else
		if("x2".equals(key)) {
			to = new Point(userToLogTransformX((double) value), to.getY());
			toObject = null;
		} else
		if("y2".equals(key)) {
			to = new Point(to.getX(), userToLogTransformY((double) value));
			toObject = null;
		} else
			super.putValue(key, value);
	}
	
	@Override
	public Object getValue(final String key) throws ScriptingException {
		if("x1".equals(key))
			return logToUserTransformX(from.getX());
		if("y1".equals(key))
			return logToUserTransformY(from.getY());
		if("x2".equals(key))
			return logToUserTransformX(to.getX());
		if("y2".equals(key))
			return logToUserTransformY(to.getY());
		return super.getValue(key);
	}
}
