/*
 * Keeps a shape's parameters in one sorted map of name to Point, Color or Number. Subclasses read
 * that map through the typed getters to build their outline, fill, gradient, hints, labels and
 * colored parts. The no-argument constructor fills the map from the class's properties resource,
 * while the four-String constructor leaves it empty for XmlHandler, which creates the class by
 * reflection and then adds one entry per param child. parse and format convert between the map's
 * values and the text of both sources. setValue and move change the map and then notify the
 * geometry listeners; clone gives the copy its own map and no listeners.
 */
package org.jallerex.richDoc.drawing.sshape;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.GeometryChangedListener;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.drawing.sshape.mech.TextBox;
import org.jallerex.richDoc.drawing.sshape.meter.ColoredShape;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

/**
 * A drawing element whose outline is computed from named parameters: points such as "p1", numbers
 * and colors. A new shape takes its parameters from the properties file named after its class
 * ("x y" is a point, "r,g,b" a color, anything else a number). A document stores the shape as a
 * "smartShape" element naming the class, with one "param" child per parameter.
 */
public abstract class SmartShape extends ContentElement implements IDrawingElement {

	/**
	 * Sorted by name, so getNames and the written param elements come out in the same order every
	 * time. The typed getters cast without checking: a name holding another kind throws
	 * ClassCastException, and getNumber or getInteger on a missing name throws
	 * NullPointerException.
	 */
	private TreeMap<String, Object> values = new TreeMap<String, Object>();
	/**
	 * Notified after each parameter change; clone does not carry these over.
	 */
	private ArrayList<GeometryChangedListener> listeners = new ArrayList<GeometryChangedListener>();

	/**
	 * XmlHandler finds this constructor by reflection on the concrete class, so every subclass
	 * stored in a document needs its own public constructor with these four String parameters.
	 */
	public SmartShape(String tagName, String clazz, String id, String userId) {
		super(tagName, clazz, id, userId);
	}

	public SmartShape() {
		super("smartShape");
		Properties defaults = new Properties();
		try {
			// The resource is looked up by the short class name beside the class, so each concrete
			// subclass reads its own file rather than one shared by SmartShape.
			InputStream in = ResourceManager.getInputStream(ClassUtils.getShortClassName(getClass()) + ".properties", getClass());
			try {
				defaults.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// An unreadable resource makes the constructor fail with whatever Exceptions.wrap
			// returns.
			throw Exceptions.wrap(e);
		}
		// Every key becomes a parameter, so the properties file alone decides which parameters a
		// new shape starts with.
		for (String name : defaults.stringPropertyNames()) {
			values.put(name, parse(defaults.getProperty(name)));
		}
	}

	public abstract IShape2D getShape();

	/**
	 * The area filled when the "filled" style is set.
	 */
	public IShape2D getFillShape() {
		// SmartShapeView uses this area for filling, for hit testing and for the bounds, so an
		// override changes all three.
		return getShape();
	}

	/**
	 * The two ends of the fill gradient, or null to place it by the style's gradient points.
	 */
	public Point[] getGradientPoints() {
		return null;
	}

	public ManipulationPointHint[] getMPHints() {
		return new ManipulationPointHint[0];
	}

	public TextBox[] getTexts() {
		return new TextBox[0];
	}

	public ColoredShape[] getColoredShapes() {
		return new ColoredShape[0];
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new SmartShapeView(this, parent, styles);
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon(ClassUtils.getShortClassName(getClass()) + ".png", getClass());
	}

	@Override
	public boolean relevantProperty(String propertyName) {
		return StyleTemplate.getInstance().hasProperty(propertyName, "line", "color");
	}

	// ---- parameters

	public Iterable<String> getNames() {
		// A live view in name order; SmartShapeView walks it to turn each Point parameter into a
		// handle.
		return values.keySet();
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(String name, T def) {
		Object value = values.get(name);
		return value != null ? (T) value : def;
	}

	public Point getPoint(String name) {
		return (Point) values.get(name);
	}

	public double getNumber(String name) {
		return ((Number) values.get(name)).doubleValue();
	}

	public int getInteger(String name) {
		return ((Number) values.get(name)).intValue();
	}

	public Color getColor(String name) {
		return (Color) values.get(name);
	}

	/**
	 * Any object may be stored, and listeners are notified on every call, even when the value has
	 * not changed.
	 */
	public void setValue(String name, Object value) {
		values.put(name, value);
		fireGeometryChanged();
	}

	/**
	 * The order of the tests matters. Any comma makes a color before the tokens are counted, so
	 * "255, 0, 0" is a color even though it splits into three tokens. Exactly two tokens make a
	 * point, e.g. " 10  20 " gives Point(10, 20). Anything else goes to Double.valueOf, so "1 2 3"
	 * throws NumberFormatException.
	 */
	private static Object parse(String value) {
		String[] tokens = value.trim().split("\\s+");
		if (value.contains(","))
			return ColorManager.colorFromString(value.trim());
		if (tokens.length == 2)
			return new Point(Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1]));
		return Double.valueOf(value.trim());
	}

	/**
	 * The inverse of parse. Every Number, an Integer included, is written through Drawing.format,
	 * so it is read back as a Double; getInteger still works on it through Number.
	 */
	private static String format(Object value) {
		if (value instanceof Point)
			return Drawing.format(((Point) value).getX()) + " " + Drawing.format(((Point) value).getY());
		if (value instanceof Color)
			return ColorManager.toString((Color) value, false);
		return Drawing.format(((Number) value).doubleValue());
	}

	// ---- IDrawingElement

	public void move(Point offset) {
		// Only Point parameters shift; numbers such as lengths or angles stay as they are. Entries
		// are replaced through the entry itself, which TreeMap allows while iterating.
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() instanceof Point)
				e.setValue(((Point) e.getValue()).plus(offset));
		}
		fireGeometryChanged();
	}

	public boolean isLinkable() {
		return false;
	}

	public SnapPoint[] getSnapPoints() {
		return null;
	}

	public SnapPoint createSnapPoint(String type) {
		return null;
	}

	public void addChangedListener(GeometryChangedListener listener) {
		listeners.add(listener);
	}

	public void removeChangedListener(GeometryChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Only a Drawing parent hears of the change; under any other parent nothing is sent. The
	 * view's undo and redo call this after setValue.
	 */
	public void fireChange() {
		if (getContentParent() instanceof Drawing)
			((Drawing) getContentParent()).fireChange();
	}

	private void fireGeometryChanged() {
		// Iterates over a copy, so a listener may add or remove listeners while being notified
		// without a ConcurrentModificationException.
		for (GeometryChangedListener listener : new ArrayList<GeometryChangedListener>(listeners)) {
			listener.geometryChanged(this);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public SmartShape clone(CloneContext context) {
		SmartShape clone = (SmartShape) super.clone(context);
		// TreeMap.clone is shallow, so both maps hold the same value objects; setValue and move
		// replace entries rather than changing those objects.
		clone.values = (TreeMap<String, Object>) values.clone();
		// A fresh list, so the original's listeners do not hear the clone's changes.
		clone.listeners = new ArrayList<GeometryChangedListener>();
		return clone;
	}

	// ---- XML

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		// The full class name is what XmlHandler later passes to Class.forName to build the same
		// class.
		context.getWriter().writeAttributeString("shape", getClass().getName());
	}

	@Override
	protected void writeXmlBody(WriteXmlContext context) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			context.getWriter().writeElement("param", new String[] { "name", "value" }, new String[] { e.getKey(), format(e.getValue()) });
		}
	}

	/**
	 * Creates the shape of the class named by the "shape" attribute and reads its parameters.
	 */
	public static class XmlHandler extends ContentElement.XmlHandlerBase {
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
			super(context, tagName, attributes, (ICompoundContentElement) parent);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
			try {
				// Loads the named class, checks that it is a SmartShape subclass and calls its
				// four-String constructor. Any failure, such as an unknown name or a missing
				// constructor, is rethrown through Exceptions.wrap.
				return (ContentElement) Class.forName(attributes.getValue("shape"), false, SmartShape.class.getClassLoader())
						.asSubclass(SmartShape.class)
						.getConstructor(String.class, String.class, String.class, String.class)
						.newInstance(tagName, clazz, id, userId);
			} catch (Exception e) {
				throw Exceptions.wrap(e);
			}
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes) {
			if ("param".equals(tagName)) {
				((SmartShape) element).values.put(attributes.getValue("name"), parse(attributes.getValue("value")));
				return NOP;
			}
			// Any child other than param is left to the base handler.
			return super.startChildElement(tagName, attributes);
		}
	}
}
