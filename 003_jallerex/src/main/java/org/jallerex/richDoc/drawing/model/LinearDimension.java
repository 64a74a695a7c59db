/*
 * Models a linear dimension: a measured line, two signed extensions offsetting its ends
 * perpendicular to it, a text alignment with a position used in free mode, and one child Page
 * holding the label. Each extension may be linked to a SnapPoint on another element; a per-end
 * Listener on that element's host re-runs setExtension whenever the host's geometry changes,
 * moving the line end and recomputing the extension. XmlHandler collects from, to, extension and
 * alignment children and builds line only in endElement, adding a page if none was read, and
 * writeXmlBody writes the same elements back before the children. The dimension offers no snap
 * points of its own and ignores geometry listeners.
 */
package org.jallerex.richDoc.drawing.model;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.view.LinearDimensionView;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ElementReferences;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Distance;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class LinearDimension extends
		CompoundContentElement<IContentElement> implements
		ICompoundDrawingElement<IContentElement> {

	/**
	 * Replaced as a whole by every setter here; null after the constructor until createNew or
	 * XmlHandler.endElement sets it.
	 */
	private Line line;

	/** Text alignment of the dimension. */
	public enum Alignment {
		free, //
		left, //
		right, //
		top, //
		bottom;

		public static Alignment fromString(String s) {
			if (s == null)
				return free;
			else
				return valueOf(s);
		}
	}

	/**
	 * Signed perpendicular offset per end, index 0 for from and 1 for to; the sign picks the side
	 * of the line.
	 */
	private double[] extensions = new double[2];
	/**
	 * null means the extension is free; otherwise it follows that snap point.
	 */
	private SnapPoint[] extensionSnaps = new SnapPoint[2];

	private Alignment alignment = Alignment.free;
	private Point textPosition = Point.ZERO;

	protected LinearDimension(String clazz, String id) {
		super("linDim", clazz, id);
	}

	public Page getPage() {
		// createNew and XmlHandler.endElement both make sure a page exists as child 0.
		return (Page) children.get(0);
	}

	@Override
	public void move(Point vector) {
		// Linked ends are then recomputed from their snap points, so they stay attached instead of
		// moving by the vector.
		line = line.move(vector);
		updateSnapPoints();
	}

	private void updateSnapPoints() {
		for (int i = 0; i < 2; i++)
			if (extensionSnaps[i] != null)
				setExtension(i, extensionSnaps[i].getPosition());
	}

	@Override
	public boolean isLinkable() {
		return false;
	}

	public Line getLine() {
		return line;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public Point getTextPosition() {
		return textPosition;
	}

	public void setTextPosition(Point pos, boolean fireChange) {
		this.textPosition = pos;
		if (fireChange) {
			fireChange();
			fireContentChanged();
		}
	}

	/** Returns the point of the specified extension. */
	public Point getExtensionPoint(int index) {
		// Unit normal of the line, its angle plus 90°, scaled by the extension and added to that
		// end: line (0,0)-(10,0) with extension 2 at index 0 gives (0,2).
		final Point r = new Point(line.angle()
				+ Math.PI / 2)//
				.scale(extensions[index])//
				.plus(line.getPoint(index));
		return r;
	}

	public void setFrom(Point p, boolean fireChange) {
		line = new Line(p, line.getP2());
		if (fireChange)
			fireChange();
	}

	public void setTo(Point p, boolean fireChange) {
		line = new Line(line.getP1(), p);
		if (fireChange)
			fireChange();
	}

	public void fireChange() {
		final ICompoundContentElement parent = getContentParent();
		// Only a Drawing parent is notified; under any other parent nothing is fired.
		if (parent instanceof Drawing)
			((Drawing) parent).fireChange();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void writeXmlBody(final WriteXmlContext ctx) {
		// The order matches what XmlHandler.startChildElement accepts; the page children come
		// last.
		Drawing.writePoint(ctx.getWriter(), "from", line.getP1());
		Drawing.writePoint(ctx.getWriter(), "to", line.getP2());
		writeExtension(ctx, 0);
		writeExtension(ctx, 1);
		writeAlignment(ctx);
		super.writeXmlBody(ctx);
	}

	private void writeAlignment(final WriteXmlContext ctx) {
		ctx.getWriter().writeStartElement("alignment",
				//
				new String[] { "type", alignment.toString() });
		// The position is saved only for free alignment.
		if (alignment == Alignment.free) {
			Drawing.writePoint(ctx.getWriter(), "position", textPosition);
		}
		ctx.getWriter().writeEndElement("alignment");
	}

	private void writeExtension(WriteXmlContext ctx, int index) {
		// Index 0 becomes extension1 and 1 becomes extension2; the parser subtracts 1 to get the
		// index back.
		final String tag1 = "extension" + (index + 1);
		ctx.getWriter().writeStartElement(tag1,//
				new String[] { "value", Drawing.format(extensions[index]) });
		if (extensionSnaps[index] != null)
			extensionSnaps[index].writeXml(ctx);
		ctx.getWriter().writeEndElement(tag1);
	}

	public static LinearDimension createNew() {
		return createNew("");
	}

	@SuppressWarnings("unchecked")
	public static LinearDimension createNew(String text) {
		// Placeholder line (0,0)-(1,1); a null text leaves the page without a paragraph.
		final LinearDimension r = new LinearDimension(null, null);
		r.line = new Line(//
				new Point(0.0, 0.0), new Point(1.0, 1.0));
		Page page = Page.createNewPage("page", false);
		if (text != null)
			page.addChild(Paragraph.createNormalParagraph(text));
		r.addChild(page);
		return r;
	}

	public static class XmlHandler extends CompoundContentElement.XmlHandlerBase {

		public XmlHandler(DocumentBuildContext ctx, IStyleElement parent,
				String name, Attributes attrs) {
			super(ctx, name, attrs, (ICompoundContentElement) parent);
			// A missing attribute gives free, an unknown name makes valueOf throw; a later
			// <alignment> child overrides this.
			getDim().alignment = Alignment.fromString(attrs.getValue("alignment"));
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale) {
			return new LinearDimension(clazz, id);
		}

		LinearDimension getDim() {
			return (LinearDimension) element;
		}

		/** Parses extension1 and extension2 elements. */
		private class ExtensionParser extends ElementHandlerAdapter {
			private int index;

			public ExtensionParser(int index, Attributes attributes,
					ElementReferences references) {
				getDim().extensions[index] = Double.parseDouble(attributes
						.getValue("value"));
				this.index = index;
			}

			@Override
			public IElementHandler startChildElement(String tag, Attributes attrs) {
				return SnapPoint.parse(tag, attrs, context.getReferences(),
						//
						new SnapPoint.SnapPointClient() {
							@Override
							public void setSnapPoint(SnapPoint point) {
								// false so that loading fires no change events.
								getDim().setSnapPoint(index, point, false);
							}
						});
			}
		}

		Point from = null;
		Point to = null;

		@Override
		public IElementHandler startChildElement(String tag, Attributes attrs) {
			if ("from".equals(tag)) {
				from = Drawing.parsePoint(attrs);
			} else if ("to".equals(tag)) {
				to = Drawing.parsePoint(attrs);
			} else if ("ext".equals(tag)) {//
				// A single <ext> element carrying both offsets as from and to attributes is also
				// read; it sets no links.
				getDim().extensions[0] = Double.parseDouble(attrs.getValue("from"));
				getDim().extensions[1] = Double.parseDouble(attrs.getValue("to"));
			} else if (tag.startsWith("extension")) {
				// extension1 maps to index 0 and extension2 to 1; the arrays hold only two
				// entries.
				return new ExtensionParser(Integer.parseInt(tag.substring("extension"
						.length()))
						- 1, attrs, context.getReferences());
			} else if ("alignment".equals(tag)) {
				try {
					// Any failure, including a missing type, falls back to free instead of
					// aborting the load.
					getDim().alignment = Alignment.valueOf(attrs.getValue("type"));
				} catch (Throwable err) {
					// no alignment or unknown type -> "free" as default
					getDim().alignment = Alignment.free;
				}
				// Only <position> is allowed inside <alignment>; any other child aborts parsing.
				return new ElementHandlerAdapter() {
					@Override
					public IElementHandler startChildElement(String tagName,
							Attributes amap) {
						if ("position".equals(tagName)) {
							getDim().textPosition = Drawing.parsePoint(amap);
							return NOP;
						} else
							throw new UnsupportedOperationException(
									"<linDim><alignment>: expected <position> element");
					}
				};
			} else {
				return super.startChildElement(tag, attrs);
			}
			return NOP;
		}

		@Override
		protected boolean acceptsObject(String tagName) {
			return tagName.equals("page");
		}

		@Override
		public void endElement(String tagName) {
			// line is built only here, once all children are read, and both ends are required.
			if (from == null) {
				throw new UnsupportedOperationException(
						"<linDim>: missing <from> element");
			} else if (to == null) {
				throw new UnsupportedOperationException(
						"<linDim>: missing <to> element");
			} else {
				getDim().line = new Line(from, to);
			}
			// Guarantees the child 0 that getPage casts to Page.
			if (getDim().getChildCount() == 0)
				getDim().addChild(Page.createNewPage("page", true));
		}
	}

	public double getExtension(int index) {
		return extensions[index];
	}

	/**
	 * Removes any link of the extension, sets its value and moves the
	 * corresponding line end to the given point.
	 */
	public void setExtension(int index, Point lineEnd, double length) {
		// Unlinks first so the old host's listener stops moving this end; with null, setSnapPoint
		// does no recompute.
		setSnapPoint(index, null, false);
		extensions[index] = length;
		line = (index == 0 ? new Line(lineEnd, line.getP2())
				: new Line(line.getP1(), lineEnd));
	}

	/** Directly sets the specified extension value. */
	public void setExtension(int index, double value) {
		// Leaves the line and any link as they are; a linked end overwrites this on the host's
		// next geometry change.
		extensions[index] = value;
	}

	/**
	 * Moves the line end to the point of the line closest to the given point
	 * and sets the extension to the signed distance from it.
	 * 
	 * @param pointerPosition
	 *            the point the extension has to reach
	 */
	public void setExtension(int index, Point pointerPosition) {
		final Vector v1 = line.getVector();
		final Line extLine = new Line(pointerPosition, line.getPoint(index));
		final Vector v2 = extLine.getVector();
		// the sign of the vector product tells on which side of the line
		// the extension is
		final double prod = v2.getDx() * v1.getDy() - v1.getDx() * v2.getDy();
		// Sign of prod: +1 or -1, or 0 when the pointer lies on the line's direction, which makes
		// the extension 0. Example: line (0,0)-(10,0), index 0, pointer (3,4): prod is 40, the
		// closest point is (3,0), so line becomes (3,0)-(10,0), the extension 4, and
		// getExtensionPoint(0) returns (3,4).
		double beat = prod == 0 ? 0 : (prod / Math.abs(prod));
		final Distance dist = line.distance(pointerPosition, true);
		final Point np = line.getPoint(dist.getPosition());
		extensions[index] = beat * dist.getDistance();
		line = (index == 0 ? new Line(np, line.getP2())// from point
				: new Line(line.getP1(), np));// to point
	}

	public boolean isLinked(int index) {
		return extensionSnaps[index] != null;
	}

	@Override
	public SnapPoint[] getSnapPoints() {
		// Returns null, like createSnapPoint throwing and isLinkable returning false: the
		// dimension provides no snap points.
		return null;
	}

	/**
	 * Moves the linked extension when the geometry of the snap point's host
	 * changes.
	 */
	private class Listener implements GeometryChangedListener {
		int index;

		public Listener(int index) {
			this.index = index;
		}

		@Override
		public void geometryChanged(IDrawingElement that) {
			// Fires no change of its own.
			setExtension(index, extensionSnaps[index].getPosition());
		}
	}

	/**
	 * Fixed per-end instances, so setSnapPoint can remove the very listener it added to the old
	 * host.
	 */
	Listener[] extensionListeners = { new Listener(0), new Listener(1) };

	/** Sets a link on said extension. */
	public void setSnapPoint(int index, SnapPoint newSnap, boolean fireChange) {
		if (extensionSnaps[index] != null)
			extensionSnaps[index].getHost().removeChangedListener(
					extensionListeners[index]);

		extensionSnaps[index] = newSnap;

		if (newSnap != null) {
			newSnap.getHost().addChangedListener(extensionListeners[index]);
			// Applies the snap position at once, moving the line end and recomputing the
			// extension.
			setExtension(index, newSnap.getPosition());
		}

		if (fireChange)
			fireChange();
	}

	public SnapPoint getExtensionSnap(int index) {
		return extensionSnaps[index];
	}

	@Override
	public void addChangedListener(GeometryChangedListener listener) {
	}

	@Override
	public void removeChangedListener(GeometryChangedListener listener) {
	}

	@Override
	public SnapPoint createSnapPoint(final String pointPositionSpec) {
		throw new UnsupportedOperationException();
	}

	@Override
	public LinearDimension clone(final CloneContext ctx) {
		final LinearDimension r = (LinearDimension) super.clone(ctx);
		// Fresh arrays so the clone's offsets and links don't follow the original; the SnapPoint
		// objects themselves are shared.
		r.extensions = extensions.clone();
		r.extensionSnaps = extensionSnaps.clone();
		// Listeners bound to the clone, registered on the same hosts, so the clone's linked ends
		// follow them.
		r.extensionListeners = new Listener[] { r.new Listener(0), r.new Listener(1) };
		for (int i = 0; i < 2; i++)
			if (r.extensionSnaps[i] != null)
				r.extensionSnaps[i].getHost().addChangedListener(r.extensionListeners[i]);
		return r;
	}

	@Override
	public IViewElement createView(final ICompoundViewElement parent,
			final IStyles styles) {
		return new LinearDimensionView(this, parent, styles);
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon("linDim.png",
				LinearDimensionView.class);
	}
}
