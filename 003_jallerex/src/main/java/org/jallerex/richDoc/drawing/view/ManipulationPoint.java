/*
 * Draws a drawing element's draggable handle, hit-tests it and keeps track of a drag, while
 * subclasses supply the model location and decide how a new location is applied. getLocation is in
 * the host's model coordinates. getTransformedLocation maps it through the host's model transform,
 * and draw, drawSelection and contains all start from that mapped point scaled by the view scale.
 * A drag runs dragStarted, then setLocation calls, then dragFinished. The start records oldPoint,
 * and the finish pushes whatever undo record the subclass builds onto the host's document.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import org.jallerex.richDoc.drawing.model.DrawingTransform;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.swing.GrUtils;
import org.jallerex.utils.swing.undo.UndoRecord;

public abstract class ManipulationPoint implements IManipulationPoint {
	private IDrawingElement host;
	private PointType type;
	/**
	 * When set, replaces the point type's shape for the handle marker.
	 */
	private CollectionUtils.Transformer<Rectangle, Shape> shapeTransformer;
	/**
	 * Location captured at drag start, for subclasses to compare against when building an undo
	 * record.
	 */
	protected Point oldPoint;

	public ManipulationPoint(IDrawingElement host, PointType type) {
		this.host = host;
		this.type = type;
	}

	public ManipulationPoint(IDrawingElement host, PointType type,
			CollectionUtils.Transformer<Rectangle, Shape> transformer) {
		this.host = host;
		this.type = type;
		shapeTransformer = transformer;
	}

	/**
	 * With no transformer, the marker shape comes from the POINT type.
	 */
	public ManipulationPoint(IDrawingElement host) {
		this.host = host;
		type = PointType.POINT;
	}

	public void processDrag() {

	}

	@Override
	public void dragStarted() {
		oldPoint = getLocation();
	}

	public void dragFinished() {
		// A null record adds nothing to the document's undo history.
		UndoRecord record = createUndoRecord();
		if (record != null)
			ContentElement.getDocument(host).addUndoRecord(record);
	}

	/**
	 * Returns no record by default, so a drag is not undoable unless a subclass overrides this.
	 */
	protected UndoRecord createUndoRecord() {
		return null;
	}

	@Override
	public IDrawingElement getHost() {
		return host;
	}

	@Override
	public void draw(Point offset, DrawContext context, double scale) {
		// A zero-size rectangle at the scaled and offset point, grown by inflate(4, 4); for
		// example, point (10,10) at scale 2 with offset (5,5) is centred on (25,25).
		Rectangle r = new Rectangle(getTransformedLocation().scale(scale).plus(offset), new Size(0, 0)).inflate(4, 4);
		Shape ar = getShape(r);

		context.getGraphics().setColor(getColor());
		// Filled first, then outlined in black on top.
		GrUtils.fillShape(context.getGraphics(), ar);
		context.getGraphics().setColor(Color.BLACK);
		GrUtils.drawShape(context.getGraphics(), ar);
	}

	protected Shape getShape(Rectangle r) {
		if (shapeTransformer != null)
			return shapeTransformer.transform(r);
		else
			return type.getShape(r);
	}

	@Override
	public void drawSelection(Point offset, DrawContext context, double scale) {
		context.getGraphics().setColor(Color.BLUE);
		context.getGraphics().draw(new Circle(getTransformedLocation().scale(scale).plus(offset), 8).toAwt());
	}

	@Override
	public boolean contains(double scale, Point point) {
		// Builds the same box as draw but without the offset, so the point must already be
		// relative to that offset.
		return new Rectangle(getTransformedLocation().scale(scale), new Size(0, 0)).inflate(4, 4).contains(point);
	}

	@Override
	public Color getColor() {
		return type.getColor();
	}

	public abstract Point getLocation();

	public Point getTransformedLocation() {
		// Maps the host-local location into drawing coordinates.
		AffineTransform t = DrawingTransform.getModelTransform(getHost());
		Point p = getLocation();
		p = new Point(t.transform(p.toAwt(), null));
		return p;
	}

	@Override
	public abstract void setLocation(Point location, boolean smooth, boolean ctrl, SnapPoint snapPoint,
			final DrawContext context);

	@Override
	public PointType getType() {
		return type;
	}

	@Override
	public boolean isSelected() {
		// Base handles always report unselected; ManipulationPointDecorator can override this.
		return false;
	}
}
