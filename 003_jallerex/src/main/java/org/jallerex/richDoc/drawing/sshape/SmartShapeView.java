/*
 * Wraps a SmartShape for display and editing, asking the model afresh for its shapes on each call,
 * so the view itself caches no geometry. Hit testing and bounds work in the model's units, and
 * draw scales by getScale and then moves to the given location. getManipulationPoints rebuilds its
 * handles from the current parameter names and hints. Each ParameterPoint writes back through
 * SmartShape.setValue and keeps the value from the start of the drag so its undo record can swap
 * the old and new values.
 */
package org.jallerex.richDoc.drawing.sshape;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.ArrayList;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.drawing.sshape.mech.TextBox;
import org.jallerex.richDoc.drawing.sshape.meter.ColoredShape;
import org.jallerex.richDoc.drawing.view.DrawingElementView;
import org.jallerex.richDoc.drawing.view.IDrawingElementView;
import org.jallerex.richDoc.drawing.view.IManipulationPoint;
import org.jallerex.richDoc.drawing.view.ManipulationPoint;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.swing.undo.UndoRecord;

/**
 * Draws a smart shape: its fill, colored parts, outline and labels. Every point parameter and every
 * hint of the shape is a manipulation point.
 */
public class SmartShapeView extends DrawingElementView {

	public SmartShapeView(SmartShape model, ICompoundViewElement parent, IStyles styles) {
		super(model, parent, styles);
	}

	@Override
	public SmartShape getModel() {
		return (SmartShape) super.getModel();
	}

	@Override
	public IShape2D getShape() {
		return getModel().getShape();
	}

	@Override
	public Rectangle getShapeBounds(boolean includeCtrl, IMeasureContext context) {
		// The outline and the fill area are united because getFillShape may reach beyond the
		// outline; includeCtrl is passed to both.
		return getShape().getBoundingRect(includeCtrl).union(getModel().getFillShape().getBoundingRect(includeCtrl));
	}

	@Override
	public IDrawingElementView contains(Point location, IMeasureContext context) {
		// In a read-only context, only interactive elements can be hit.
		if (!context.isEditable() && !isInteractive())
			return null;
		double scale = getScale();
		// The location is in scaled units, and dividing brings it into the model's units: at scale
		// 2 the point (40, 20) is tested as (20, 10). MAX_DISTANCE is divided the same way, so the
		// pick tolerance stays the same on screen.
		Point logLocation = location.scale(1 / scale);
		// A filled shape is hit anywhere inside its fill area; an unfilled one only near its
		// outline.
		if (Boolean.TRUE.equals(getStyleValue("filled", context))
				&& getModel().getFillShape().toAwt().contains(logLocation.getX(), logLocation.getY()))
			return this;
		return getShape().distance(logLocation) < MAX_DISTANCE / scale ? this : null;
	}

	@Override
	public void draw(Point location, DrawContext context) {
		if (!isVisible(context))
			return;
		SmartShape model = getModel();
		double scale = getScale();
		Graphics2D g = context.getGraphics();
		// The stroke and paint are restored at the end so the shared Graphics2D is left as it was
		// found. setColor also sets the paint, so restoring the paint covers the color too.
		Stroke oldStroke = g.getStroke();
		Paint oldPaint = g.getPaint();
		g.setStroke(createStroke(scale, "lineWidth", context));
		if (Boolean.TRUE.equals(getStyleValue("filled", context))) {
			Shape fill = model.getFillShape().scale(scale).move(location).toAwt();
			Point[] gradient = model.getGradientPoints();
			// A gradient needs both the model's two points and a gradient color from the style. It
			// runs from the back color at the first point to the gradient color at the second;
			// without either, fillBackground does the fill.
			if (gradient != null && getGradientColor() != null) {
				Point p1 = gradient[0].scale(scale).plus(location);
				Point p2 = gradient[1].scale(scale).plus(location);
				g.setPaint(new GradientPaint((float) p1.getX(), (float) p1.getY(), getBackColor(context),
						(float) p2.getX(), (float) p2.getY(), getGradientColor()));
				g.fill(fill);
			} else {
				fillBackground(context, fill);
			}
		}
		// Selection replaces the style's fore color for the outlines of the parts and of the shape
		// alike.
		Color color = isSelected(context) ? SELECTED_COLOR : getForeColor(context);
		for (ColoredShape part : model.getColoredShapes()) {
			Shape shape = part.getShape().scale(scale).move(location).toAwt();
			if (part.getColor() != null) {
				// The gradient spans each part's own scaled bounding box, so every part shades
				// fully from top to bottom.
				g.setPaint(part.getColor2() != null
						? new Rectangle(shape.getBounds2D()).createVerticalGradientPaint(part.getColor(), part.getColor2())
						: part.getColor());
				g.fill(shape);
			}
			// Set on every pass because a part's fill has just replaced the paint.
			g.setColor(color);
			g.draw(shape);
		}
		g.setColor(color);
		g.draw(model.getShape().scale(scale).move(location).toAwt());
		g.setFont(getFont(context));
		FontMetrics fm = g.getFontMetrics();
		for (TextBox text : model.getTexts()) {
			// The anchor's pad is its place within the text's box, e.g. (0.5, 0) for the top.
			Point p = text.getPoint().scale(scale).plus(location);
			Vector pad = text.getAnchor().getPad();
			// Worked example: pad (0.5, 0), a text 40 wide with ascent 10, and p at (100, 50) give
			// a baseline start of (80, 60). The text is centred on p with its top edge at y 50.
			g.drawString(text.getText(), (float) (p.getX() - pad.getDx() * fm.stringWidth(text.getText())),
					(float) (p.getY() - pad.getDy() * fm.getHeight() + fm.getAscent()));
		}
		g.setPaint(oldPaint);
		g.setStroke(oldStroke);
	}

	@Override
	public IManipulationPoint[] getManipulationPoints() {
		// Point parameters come first, in name order, followed by one control point per hint.
		ArrayList<IManipulationPoint> list = new ArrayList<IManipulationPoint>();
		for (String name : getModel().getNames()) {
			// Only Point values become plain handles; number parameters can be dragged only
			// through a hint.
			if (getModel().getValue(name, null) instanceof Point)
				list.add(new ParameterPoint(name, null));
		}
		for (ManipulationPointHint hint : getModel().getMPHints()) {
			list.add(new ParameterPoint(hint.getName(), hint));
		}
		return list.toArray(new IManipulationPoint[list.size()]);
	}

	/**
	 * Moves a point parameter, or through a hint sets a number parameter.
	 */
	private class ParameterPoint extends ManipulationPoint {
		private String name;
		private ManipulationPointHint hint;
		private Object oldValue;

		public ParameterPoint(String name, ManipulationPointHint hint) {
			super(getModel(), hint != null ? IManipulationPoint.PointType.CTRL_POINT : IManipulationPoint.PointType.POINT);
			this.name = name;
			this.hint = hint;
		}

		@Override
		public Point getLocation() {
			return hint != null ? hint.getLocation() : getModel().getPoint(name);
		}

		@Override
		public void setLocation(Point location, boolean smooth, boolean ctrl, SnapPoint snapPoint, DrawContext context) {
			// A hint turns the location into a number, clamped to its range. A point parameter
			// goes through Drawing.truncate with the smooth flag and the snap point.
			getModel().setValue(name, hint != null ? (Object) hint.getValue(location) : Drawing.truncate(location, smooth, snapPoint));
		}

		@Override
		public void dragStarted() {
			super.dragStarted();
			// Taken before the drag's first setLocation so that undo can restore the value from
			// before the drag; the reference is kept, not a copy.
			oldValue = getModel().getValue(name, null);
		}

		@Override
		protected UndoRecord createUndoRecord() {
			// Copied into finals so that a later drag of the same handle, which overwrites the
			// field, leaves this record unchanged.
			final Object oldValue = this.oldValue;
			final Object newValue = getModel().getValue(name, null);
			return new AbstractUndoRecord("Change " + name) {
				@Override
				public void undo() {
					getModel().setValue(name, oldValue);
					// setValue only notifies the geometry listeners; fireChange also tells a
					// parent Drawing.
					getModel().fireChange();
				}

				@Override
				public void redo() {
					getModel().setValue(name, newValue);
					getModel().fireChange();
				}
			};
		}
	}
}
