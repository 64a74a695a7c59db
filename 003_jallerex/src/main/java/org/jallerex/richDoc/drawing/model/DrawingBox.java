/*
 * Models a drawing box: a node placed by its top-left anchor point, a size and a rotation angle,
 * whose content children (a page or a table) carry its text. Geometry changes (move, resize,
 * rotate, shape) notify the registered GeometryChangedListeners, while shape and auto-layout
 * changes also notify the parent Drawing through fireChange. The XmlHandler reads position either
 * from attributes or from a nested geometry element and converts theta from degrees to radians;
 * writing does the reverse. Snap points form a 3x3 grid whose positions are computed from the
 * current anchor and size each time they are asked for. Scripting exposes x, y, width, height and
 * text.
 */
package org.jallerex.richDoc.drawing.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.view.DrawingBoxView;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ScriptingException;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Anchor;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class DrawingBox extends CompoundContentElement<IContentElement> implements
		ICompoundDrawingElement<IContentElement> {

	/**
	 * Top-left corner in logical coordinates; snap points and the written geometry element measure
	 * from it.
	 */
	private Point anchorPoint = Point.ZERO;

	/**
	 * Starts at 1 by 1 until a geometry element, the x attribute form or a setter replaces it.
	 */
	private Size size = new Size(1, 1);
	/**
	 * Persisted as the autoLayout attribute; needsLayout is not written and is set only when auto
	 * layout is switched on, either on load or in setAutoLayout.
	 */
	private boolean autoLayout;
	private boolean needsLayout;
	/**
	 * Held in radians; the theta attribute is in degrees.
	 */
	private double theta;

	/**
	 * Uses the default tag "box" and no user id.
	 */
	public DrawingBox(String clazz, String id) {
		this("box", clazz, id, null);
	}

	public DrawingBox(String tagName, String clazz, String id, String userId) {
		super(tagName, clazz, id, userId);
	}

	public DrawingBox() {
		this(null, null);
	}

	@Override
	public boolean isLinkable() {
		return true;
	}

	public DrawingBoxShape getShape() {
		// The shape is kept as the custom style value "shape" and reads as box when none is set.
		return getCustomStyleValue("shape", DrawingBoxShape.box);
	}

	public void setShape(DrawingBoxShape type) {
		setCustomStyleValue(new StyleValue("shape", type, false));
		// The parent Drawing is told about the change, and geometry listeners are told as well
		// because the outline changes.
		fireChange();
		fireGeometryChanged();
	}

	public static class XmlHandler extends CompoundContentElement.XmlHandlerBase {

		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) {
			// The base handler gets the nearest style ancestor that is an ICompoundContentElement,
			// not necessarily the direct parent.
			super(context, tagName, attributes, StyleElement
					.getStyleAncestorOfType(parent,
							ICompoundContentElement.class));
			DrawingBox box = (DrawingBox) element;
			// In the attribute form, x and y give the anchor, width is optional and defaults to 1,
			// and height is fixed at 1.
			if (attributes.getValue("x") != null) {
				box.anchorPoint = new Point(Double.parseDouble(attributes
						.getValue("x")), Double.parseDouble(attributes
						.getValue("y")));
				box.size = new Size(attributes.getValue("width") != null ? Double
						.parseDouble(attributes.getValue("width")) : 1, 1);
			}
			// Any value other than the exact string "true", including a missing attribute, leaves
			// auto layout off.
			box.autoLayout = "true".equals(attributes.getValue("autoLayout"));
			String theta = attributes.getValue("theta");
			if (theta != null) {
				// For example theta="90" becomes about 1.5708 radians.
				box.theta = Math.toRadians(Double.parseDouble(theta));
			}
			// A box loaded with auto layout on starts out flagged for layout.
			if (box.autoLayout) {
				box.needsLayout = true;
			}
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale) {
			return new DrawingBox(tagName, clazz, id, userId);
		}

		@Override
		public IElementHandler startChildElement(String tagName,
				Attributes attributes) {
			// A geometry child replaces both anchor and size set by the attribute form; the NOP
			// handler is returned so nothing nested in it is processed.
			if ("geometry".equals(tagName)) {
				((DrawingBox) element).anchorPoint = Drawing
						.parsePoint(attributes);
				((DrawingBox) element).size = Drawing.parseSize(attributes);
				return NOP;
			}
			return super.startChildElement(tagName, attributes);
		}

		@Override
		protected boolean acceptsObject(String tagName) {
			// Only page and table tags are accepted as content children.
			return tagName.equals("page") || tagName.equals("table");
		}
	}

	public ICompoundContentElement getPage() {
		// Returns the first child, or null when the box is empty; for a tab box that child is a
		// Table.
		return children.size() > 0 ? (ICompoundContentElement) children.get(0) : null;
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		// Both attributes are written only when they differ from their defaults, so a plain box
		// carries neither.
		if (autoLayout) {
			context.getWriter().writeAttributeString("autoLayout", "true");
		}
		if (theta != 0) {
			// Written in degrees, for example a theta of pi/2 is written as Drawing.format(90.0).
			context.getWriter().writeAttributeString("theta",
					Drawing.format(Math.toDegrees(theta)));
		}
	}

	@Override
	protected void writeXmlBody(WriteXmlContext context) {
		// The geometry element comes before the children and uses String.valueOf, so the full
		// double value is written.
		context.getWriter().writeStartElement(
				"geometry",
				new String[] { "x", String.valueOf(anchorPoint.getX()), "y",
						String.valueOf(anchorPoint.getY()), "w",
						String.valueOf(size.getWidth()), "h",
						String.valueOf(size.getHeight()), });
		context.getWriter().writeEndElement("geometry");
		super.writeXmlBody(context);
	}

	@Override
	public void move(Point offset) {
		// Only the anchor shifts; size and rotation are unchanged.
		this.anchorPoint = this.anchorPoint.plus(offset);
		fireGeometryChanged();
	}

	public void setAnchorPoint(Point anchorPoint) {
		this.anchorPoint = anchorPoint;
		fireGeometryChanged();
	}

	public Point getAnchorPoint() {
		return anchorPoint;
	}

	public Size getSize() {
		return size;
	}

	public void fireChange() {
		// Only a parent that is a Drawing is notified; for any other parent this does nothing.
		ICompoundContentElement parent = getContentParent();
		if (parent instanceof Drawing) {
			((Drawing) parent).fireChange();
		}
	}

	public void setWidth(double width) {
		// The height is kept.
		this.size = new Size(width, this.size.getHeight());
		fireGeometryChanged();
	}

	/**
	 * Expects radians.
	 */
	public void setTheta(double theta) {
		this.theta = theta;
		fireGeometryChanged();
	}

	public double getTheta() {
		return theta;
	}

	public void setSize(Size size) {
		this.size = size;
		fireGeometryChanged();
	}

	public static DrawingBox createNew() {
		// Starts with one empty page so the box can take text.
		DrawingBox box = new DrawingBox(null, null);
		box.addChild(Page.createNewPage("page", false));
		return box;
	}

	public static DrawingBox createNew(Rectangle rect) {
		// Has no children; no listeners exist yet, so the two setters notify nobody.
		DrawingBox box = new DrawingBox(null, null);
		box.setSize(rect.getSize());
		box.setAnchorPoint(rect.getTopLeft());
		return box;
	}

	public static DrawingBox createNew(String title) {
		DrawingBox box = new DrawingBox(null, null);
		// A null title gives a box with no children, so hasText is false.
		if (title != null) {
			Page page = Page.createNewPage("page", false);
			page.addChild(Paragraph.createNormalParagraph(title));
			box.addChild(page);
		}
		return box;
	}

	public static DrawingBox createTabBox(String title) {
		// Uses the tag "tabBox" and holds a one-cell table with the title in cell (0, 0).
		DrawingBox box = new DrawingBox("tabBox", null, null, null);
		Table table = Table.createNew(false);
		Cell cell = Cell.createNew(title);
		table.addCell(0, 0, cell);
		box.addChild(table);
		return box;
	}

	public boolean needsLayout() {
		return needsLayout;
	}

	public boolean isAutoLayout() {
		return autoLayout;
	}

	public void setAutoLayout(boolean value) {
		autoLayout = value;
		// Enabling flags the box for layout; disabling clears the flag.
		needsLayout = autoLayout;
		fireChange();
	}

	public void layedOut() {
		// Clears the flag set by setAutoLayout or by loading.
		needsLayout = false;
	}

	/**
	 * The order is significant: each ordinal encodes a grid cell row by row, which getPosition
	 * decodes.
	 */
	public enum SnapType {
		topLeft, top, topRight, left, center, right, bottomLeft, bottom, bottomRight,
	}

	private class CustomSnapPoint extends SnapPoint {
		private SnapType type;

		public CustomSnapPoint(SnapType type) {
			this.type = type;
		}

		@Override
		public IDrawingElement getHost() {
			return DrawingBox.this;
		}

		@Override
		public Point getPosition() {
			// the snap types form a 3x3 grid: column = index % 3, row = index / 3
			int index = type.ordinal();
			// For example bottomRight has index 8, giving column 2 and row 2, so the point is
			// anchor + (width, height); center has index 4 and gives anchor + (width/2, height/2).
			return anchorPoint.plus(new Vector(size.getWidth() / 2 * (index % 3),
					size.getHeight() / 2 * (index / 3)));
		}

		@Override
		public String getType() {
			return type.toString();
		}
	}

	@Override
	public SnapPoint[] getSnapPoints() {
		// Index j * 3 + i equals the ordinal, so points[k] has type values()[k]; positions are
		// computed on each call and follow later moves.
		SnapPoint[] points = new SnapPoint[9];
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 3; i++) {
				int index = j * 3 + i;
				points[index] = new CustomSnapPoint(SnapType.values()[index]);
			}
		}
		return points;
	}

	private ArrayList<GeometryChangedListener> listeners = new ArrayList<GeometryChangedListener>();

	/**
	 * Listeners are called in registration order.
	 */
	private void fireGeometryChanged() {
		for (GeometryChangedListener listener : listeners) {
			listener.geometryChanged(this);
		}
	}

	@Override
	public void addChangedListener(GeometryChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeChangedListener(GeometryChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public DrawingBox clone(CloneContext context) {
		DrawingBox clone = (DrawingBox) super.clone(context);
		// The clone gets a new empty list, so it shares no listeners with the original.
		clone.listeners = new ArrayList<GeometryChangedListener>();
		return clone;
	}

	@Override
	public SnapPoint createSnapPoint(String type) {
		try {
			// valueOf throws for an unknown name and for null, and either case falls back to the
			// center point.
			return new CustomSnapPoint(SnapType.valueOf(type));
		} catch (Throwable e) {
			return new CustomSnapPoint(SnapType.center);
		}
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new DrawingBoxView(this, parent, styles);
	}

	public boolean hasText() {
		// True for any child at all, including a table or an empty page.
		return getChildCount() > 0;
	}

	@Override
	public Icon getIcon() {
		return ResourceManager
				.getIcon(getIconName() + ".png", DrawingBoxView.class);
	}

	private String getIconName() {
		// A table child gives "boxTable"; otherwise the name is "box" plus the sentence-cased
		// shape name, with "Text" added when there are children.
		if (hasText()) {
			if (getChild(0) instanceof Table) {
				return "boxTable";
			}
			return "box"
					+ StringUtils.convertToSentenceCase(getShape().toString())
					+ "Text";
		}
		return "box"
				+ StringUtils.convertToSentenceCase(getShape().toString());
	}

	public void setPad(Anchor pad) {
		setCustomStyleValue(new StyleValue("pad", pad, true));
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(super.toString());
		// Only a page child is quoted as text; a tab box shows the base string alone.
		if (getChildCount() > 0 && getChild(0) instanceof Page) {
			b.append(" \"" + ContentElement.getAsText(getChild(0)).trim() + "\"");
		}
		return b.toString();
	}

	@Override
	public boolean relevantProperty(String propertyName) {
	    // The name is checked against the template's box, alignment, color, spacing and shadow
	    // entries.
	    return StyleTemplate.getInstance().hasProperty(propertyName, "box", 
	            "alignment", "color", "spacing", "shadow");
	}
	
    @Override
    public Object getValue(String key) throws ScriptingException {
        // Position and size are converted from logical to user units before they are returned.
        if ("x".equals(key)) {
            return logToUserTransformX(anchorPoint.getX());
        }
        if ("y".equals(key)) {
            return logToUserTransformY(anchorPoint.getY());
        }
        if ("height".equals(key)) {
            return logToUserTransformX(size.getHeight());
        }
        if ("width".equals(key)) {
            return logToUserTransformX(size.getWidth());
        }
        if ("text".equals(key)) {
            // The text comes from the first paragraph grandchild, or is an empty string when there
            // is none.
            Paragraph para = getFirstGrandchildOfType(Paragraph.class);
            return para != null ? para.getAsText() : "";
        }
        return super.getValue(key);
    }
    
    @Override
    public String[] getKeys() {
        return new String[] { "x", "y", "width", "height", "text",};
    }

    @Override
    public void putValue(String key, Object value) throws ScriptingException {
        // Numeric values are converted from user to logical units; a value that is not a Number
        // fails with ClassCastException.
        if ("width".equals(key)) {
            size = new Size(userToLogTransformX(((Number)value).doubleValue()), size.getHeight());
        } else 
        if ("height".equals(key)) {
            size = new Size(size.getWidth(), userToLogTransformX(((Number)value).doubleValue()));
        } else 
        if ("x".equals(key)) {
            anchorPoint = new Point(userToLogTransformX(((Number)value).doubleValue()), anchorPoint.getY());
        } else 
        if ("y".equals(key)) {
            anchorPoint = new Point(anchorPoint.getX(), userToLogTransformY(((Number)value).doubleValue()));
        } else 
        if ("text".equals(key)) {
            // Does nothing when the box has no paragraph grandchild.
            Paragraph para = getFirstGrandchildOfType(Paragraph.class);
            if (para != null) {
                String text = value.toString();
                // Numbers are formatted with two decimals and a '.' separator, for example 3.14159
                // gives "3.14" and 2 gives "2.00".
                if (value instanceof Number) {
                    double n = ((Number)value).doubleValue();
                    text = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(n);
                }
                // A paragraph holding a single Word keeps that Word and only changes its text; any
                // other content is replaced by one new Word.
                if (para.getChildCount() == 1 && para.getChild(0) instanceof Word) {
                    ((Word)para.getChild(0)).setText(text);
                } else {
                    para.removeAllChildren();
                    para.addChild(new Word(text));
                }
            }
        } else {
            // Other keys are handled by the base class.
            super.putValue(key, value);
        }
    }
}
