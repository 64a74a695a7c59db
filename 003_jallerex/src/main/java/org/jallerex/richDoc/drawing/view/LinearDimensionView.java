/*
 * Shows a linear dimension: a measured line with arrowheads, an extension line at each end and a
 * text page placed relative to the line's start point P1. DrawingTool creates one by dragging: the
 * first drag event clones the prototype and fixes the start, and later events move the end. Five
 * handles edit the two ends, the two extensions and the text position, and each builds an undo
 * record from saved and current values. measure caches the page size and textBoxBounds, which
 * draw, getLocation, findCaret and the text handle read, so measure has to run before them. Model
 * coordinates become view coordinates by multiplying by getScale.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.LinearDimension;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.CaretResult;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.awt.ArrowStyle;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.Distance;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.ArrowSpec;
import org.jallerex.utils.swing.GrUtils;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.swing.undo.UndoRecord;
import org.jallerex.richDoc.drawing.view.IManipulationPoint.PointType;

public class LinearDimensionView extends CompoundDrawingElementView {
	public static class DrawingTool extends DrawingView.PrototypeDrawingTool {
		/**
		 * prototype is the template that is never added to the drawing. instance is the element
		 * being drawn, and it is non-null only from the first drag event until the drag finishes
		 * or the mouse is clicked.
		 */
		private LinearDimension prototype;
		private LinearDimension instance;

		public DrawingTool(LinearDimension prototype, IMeasureContext context) {
			super(prototype, context);
			this.prototype = prototype;
		}

		@Override
		public LinearDimension getInstance() {
			return instance;
		}

		@Override
		public boolean processMouseDrag(Point dragStart, Point point,
				DrawContext context, boolean smooth, boolean ctrl,
				SnapPoint snap) {
			DrawingView drawing = getDrawing(context);
			// Only the first drag event clones and adds the element, so the prototype itself is
			// never changed and later events just move the end point.
			if (instance == null) {
				instance = CloneContext.clone(prototype);
				drawing.getModel().addChild(instance);
				instance.setFrom(Drawing.truncate(dragStart, smooth, snap),
						false);
			}
			instance.setTo(Drawing.truncate(point, smooth, snap), false);
			drawing.repaint(context);
			return true;
		}

		@Override
		public boolean processMouseClick(Point point, MouseEvent event,
				ActionContext context) {
			// Dropping the instance means the next drag starts a new dimension instead of
			// extending this one.
			instance = null;
			return true;
		}

		@Override
		public void finishMouseDrag(DrawContext context) {
			// During the drag setTo was called with false; the single fireChange here comes once
			// the drag is over.
			if (instance != null) {
				instance.fireChange();
				instance = null;
			}
		}

		@Override
		public void updateToolbar(ViewElement.ToolBar toolbar, ActionContext context) {
			toolbar.removeAll();
			new DrawingView.PrototypeDrawingTool.ToolbarControllerBase(context, toolbar,
					"New Link") {
				private Actions actions;

				@Override
				public void fillToolbar() {
					super.fillToolbar();
				}

				@Override
				protected Actions getActions() {
					// Created lazily once per controller and reused on later calls.
					if (actions == null)
						actions = new Actions(context) {

							@Override
							protected Class<LinearDimensionView> getHostClass() {
								return LinearDimensionView.class;
							}

							@Override
							public IViewElement[] getActiveViews() {
								return new IViewElement[] { prototypeView };
							}
						};
					return actions;
				}

			}.fillToolbar();
		}
	};

	protected Point p;
	/**
	 * Text box rectangle in view units, relative to P1 scaled: top-left is textPosition times
	 * scale, size is the measured page size. It stays null until measure runs.
	 */
	private Rectangle textBoxBounds;

	public LinearDimensionView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public Rectangle getShapeBounds(boolean includeCtrl, IMeasureContext context) {
		LinearDimension model = getModel();
		ArrayList<Point> list = new ArrayList<Point>();
		list.add(model.getLine().getP1());
		list.add(model.getLine().getP2());

		list.add(model.getExtensionPoint(0));
		list.add(model.getExtensionPoint(1));
		return new org.jallerex.utils.geom.geom2d.Rectangle(list
				.toArray(new Point[list.size()]))
				.union(new Rectangle(model.getTextPosition().plus(
						getModel().getLine().getP1()), getChild(0).getSize()
						.scale(1 / getScale())));
	}

	@Override
	public IShape2D getShape() {
		LinearDimension model = getModel();
		CompoundShape shape = new CompoundShape();

		shape.add(model.getLine());
		shape.add(new Line(model.getLine().getP1(), model.getExtensionPoint(0)));
		shape.add(new Line(model.getLine().getP2(), model.getExtensionPoint(1)));
		// The text box counts as part of the shape, though contains ignores it.
		shape.add(new Rectangle(model.getTextPosition().plus(
				getModel().getLine().getP1()), getChild(0).getSize()
				.scale(1 / getScale())));
		return shape;
	}

	@Override
	public LinearDimension getModel() {
		return (LinearDimension) super.getModel();
	}

	@Override
	public IManipulationPoint[] getManipulationPoints() {
		return new IManipulationPoint[] {
				new ManipulationPoint(getModel()) {
					public Point getLocation() {
						return getModel().getLine().getP1();
					}

					@Override
					protected UndoRecord createUndoRecord() {
						// newPoint is read when the record is created, after the move; oldPoint is
						// a field inherited from ManipulationPoint.
						final Point newPoint = getModel().getLine().getP1();
						return new AbstractUndoRecord("Move Point") {
							@Override
							public void undo() {
								getModel().setFrom(oldPoint, true);
							}

							@Override
							public void redo() {
								getModel().setFrom(newPoint, true);
							}
						};
					}

					@Override
					public void setLocation(Point location, boolean smooth,
							boolean ctrl, SnapPoint snapPoint,
							DrawContext context) {
						getModel().setFrom(
								Drawing.truncate(location, smooth, snapPoint),
								false);
					}

				},
				new ManipulationPoint(getModel()) {

					public Point getLocation() {
						return getModel().getLine().getP2();
					}

					@Override
					protected UndoRecord createUndoRecord() {
						final Point newPoint = getModel().getLine().getP2();
						return new AbstractUndoRecord("Move Point") {
							@Override
							public void undo() {
								getModel().setTo(oldPoint, true);
							}

							@Override
							public void redo() {
								getModel().setTo(newPoint, true);
							}
						};
					}

					@Override
					public void setLocation(Point location, boolean smooth,
							boolean ctrl, SnapPoint snapPoint,
							DrawContext context) {
						getModel().setTo(
								Drawing.truncate(location, smooth, snapPoint),
								false);
					}

				},
				new ManipulationPoint(getModel()) {

					private SnapPoint oldSnap;
					private double oldExtension;

					public Point getLocation() {
						Point p = getModel().getExtensionPoint(0);
						// With no extension, the handle would sit on the endpoint handle, so it is
						// shifted left by 8/scale model units, which is 8 view units at any scale;
						// at scale 2 that is 4 model units.
						return !p.equals(getModel().getLine().getPoint(0)) ? p
								: p.minus(new Point(8.0 / getScale(), 0));
					}

					@Override
					public void dragStarted() {
						// P1, the extension and the snap are all saved because undo restores all
						// three together.
						oldPoint = getModel().getLine().getP1();
						oldExtension = getModel().getExtension(0);
						oldSnap = getModel().getExtensionSnap(0);
					}

					@Override
					protected UndoRecord createUndoRecord() {
						final Point newPoint = getModel().getLine().getP1();
						final double newExtension = getModel().getExtension(0);
						final SnapPoint newSnap = getModel()
								.getExtensionSnap(0);
						return new AbstractUndoRecord("Move Point") {
							@Override
							public void undo() {
								// Only the last of the three restoring calls passes true, which
								// matches the single true call in the endpoint handles' undo.
								getModel().setFrom(oldPoint, false);
								getModel().setExtension(0, oldExtension);
								getModel().setSnapPoint(0, oldSnap, true);
							}

							@Override
							public void redo() {
								getModel().setFrom(newPoint, false);
								getModel().setExtension(0, newExtension);
								getModel().setSnapPoint(0, newSnap, true);
							}
						};
					}

					@Override
					public void setLocation(Point location, boolean smooth,
							boolean ctrl, SnapPoint snapPoint,
							DrawContext context) {
						// A snap target links the extension to that point; without one, the
						// extension is derived from the pointer position by setExtension.
						if (snapPoint != null)
							getModel().setSnapPoint(0, snapPoint, false);
						else
							setExtension(0, location, smooth);

					}

					@Override
					public PointType getType() {
						// The type comes from the link state on each call rather than from the
						// type given at construction.
						return getModel().isLinked(0) ? PointType.LINK_POINT
								: PointType.POINT;
					}

				},
				new ManipulationPoint(getModel(), PointType.CTRL_POINT) {

					private double oldExtension;
					private SnapPoint oldSnap;

					public Point getLocation() {
						Point p = getModel().getExtensionPoint(1);
						return !p.equals(getModel().getLine().getPoint(1.0)) ? p
								: p.minus(new Point(8.0 / getScale(), 0));
					}

					@Override
					public void dragStarted() {
						oldPoint = getModel().getLine().getP2();
						oldExtension = getModel().getExtension(1);
						oldSnap = getModel().getExtensionSnap(1);
					}

					@Override
					protected UndoRecord createUndoRecord() {
						final Point newPoint = getModel().getLine().getP2();
						final double newExtension = getModel().getExtension(1);
						final SnapPoint newSnap = getModel()
								.getExtensionSnap(1);
						return new AbstractUndoRecord("Move Point") {
							@Override
							public void undo() {
								getModel().setTo(oldPoint, false);
								getModel().setExtension(1, oldExtension);
								getModel().setSnapPoint(1, oldSnap, true);
							}

							@Override
							public void redo() {
								getModel().setTo(newPoint, false);
								getModel().setExtension(1, newExtension);
								getModel().setSnapPoint(1, newSnap, true);
							}
						};
					}

					@Override
					public void setLocation(Point location, boolean smooth,
							boolean ctrl, SnapPoint snapPoint,
							DrawContext context) {
						if (snapPoint != null)
							getModel().setSnapPoint(1, snapPoint, false);
						else
							setExtension(1, location, smooth);

					}

					@Override
					public PointType getType() {
						return getModel().isLinked(1) ? PointType.LINK_POINT
								: PointType.POINT;
					}

				},
				new ManipulationPoint(getModel(), PointType.CTRL_POINT2) {

					@Override
					public Point getLocation() {
						// Converts the cached view-unit offset back to model units and adds P1, so
						// it relies on measure having set textBoxBounds.
						return getModel().getLine()
								.getP1()
								.plus(textBoxBounds.getTopLeft().scale(
										1.0 / getScale()));
					}

					@Override
					public void dragStarted() {
						oldPoint = getModel().getTextPosition();
					}

					@Override
					protected UndoRecord createUndoRecord() {
						final Point newPoint = getModel().getTextPosition();
						return new AbstractUndoRecord("Move Point") {
							@Override
							public void undo() {
								getModel().setTextPosition(oldPoint, true);

							}

							@Override
							public void redo() {
								getModel().setTextPosition(newPoint, true);
							}
						};
					}

					@Override
					public void setLocation(Point location, boolean smooth,
							boolean ctrl, SnapPoint snapPoint,
							DrawContext context) {
						// The position is stored relative to P1 so that the text follows when the
						// line moves. Clearing size forces measure to rebuild textBoxBounds from
						// the new position.
						getModel().setTextPosition(
								Drawing.truncate(location, smooth, snapPoint)
										.minus(getModel().getLine().getP1()),
								false);
						size = null;
						measure(context);
					}

				} };
	}

	@Override
	public IDrawingElementView contains(Point point, IMeasureContext context) {
		double scale = getScale();
		Line l1 = getModel().getLine();
		Line l2 = new Line(getModel().getLine().getPoint(0.0), getModel()
				.getExtensionPoint(0));
		Line l3 = new Line(getModel().getLine().getPoint(1.0), getModel()
				.getExtensionPoint(1));
		return MathUtils.min(l1.scale(scale).distance(point),
				l2.scale(scale).distance(point), l3.scale(scale).distance(point)) < MAX_DISTANCE ? this
				: null;
	}

	@Override
	public void draw(Point location, DrawContext context) {
		double scale = getScale();
		Point textBoxOffset = getModel().getLine().getP1().scale(scale)
				.plus(location);
		// The text page is drawn first, at location + P1·scale + the text box's top-left.
		getPage().draw(textBoxBounds.getTopLeft().plus(textBoxOffset), context);

		// The thin outline of the text box shows only while the drawing is being edited, and the
		// previous stroke is put back afterwards.
		if (getDrawing().isBeingEditted(context)) {
			Stroke oldStroke = context.getGraphics().getStroke();
			context.getGraphics().setStroke(new BasicStroke(0.1f));
			context.getGraphics().draw(
					textBoxBounds.offset(textBoxOffset).toAwt());
			context.getGraphics().setStroke(oldStroke);
		}

		// The default arrow size is 0.5 model units, turned into view units by the scale, so the
		// arrowSize/length ratios below are unitless.
		double arrowSize = getSafeFloatStyleValue("arrowSize", context, 0.5f)
				* scale;
		context.getGraphics().setColor(
				isSelected(context) ? SELECTED_COLOR : getForeColor(context));
		Stroke oldStroke = context.getGraphics().getStroke();
		context.getGraphics().setStroke(
				createStroke(scale, "lineWidth", context));
		double length = getModel().getLine().length() * scale;
		// If the line is shorter than 2.5 arrowheads, each arrow is drawn outside and points
		// inward along a stub 1.5 arrowheads long. For example, with length 10 and arrowSize 5,
		// the first stub runs from fraction -0.75 to 0, ending at P1.
		if (length < 2.5 * arrowSize) {
			context.getGraphics().draw(
					getModel().getLine().scale(scale).move(location).toAwt());

			GrUtils.drawArrow(context.getGraphics(), getModel()
					.getLine()
					.getSubsegment(-arrowSize / length * 1.5, 0.0)
					.scale(scale).move(location), new ArrowSpec(),
					new ArrowSpec(ArrowStyle.open, (float) arrowSize));
			GrUtils.drawArrow(context.getGraphics(), getModel()
					.getLine()
					.getSubsegment(1.0 + arrowSize / length * 1.5, 1.0)
					.scale(scale).move(location), new ArrowSpec(),
					new ArrowSpec(ArrowStyle.open, (float) arrowSize));
		} else
			GrUtils.drawArrow(context.getGraphics(),
					getModel().getLine().scale(scale).move(location),
					new ArrowSpec(ArrowStyle.open, (float) arrowSize),
					new ArrowSpec(ArrowStyle.open, (float) arrowSize));

		// Both extensions are drawn with the same colour and stroke as the dimension line, before
		// the old stroke is restored.
		for (int i = 0; i < 2; i++)
			drawExtension(context.getGraphics(), location, scale, i);
		context.getGraphics().setStroke(oldStroke);
	}

	private void drawExtension(Graphics2D graphics, Point location,
			double scale, int index) {
		Point ext = getModel().getExtensionPoint(index);
		Point point = getModel().getLine().getPoint(index);
		// A zero-length extension is skipped.
		if (!ext.equals(point))
			graphics.draw(new Line(point, ext).scale(scale).move(location)
					.toAwt());
	}

	@Override
	public boolean isRectangular() {
		return true;
	}

	@Override
	public Size measure(double width, IMeasureContext context) {
		return measure(context);
	}

	@Override
	public Size measure(IMeasureContext context) {
		// size acts as the cache key: when it is null, the page is measured, placed at the origin
		// and textBoxBounds is recomputed. The text handle clears size to force this.
		if (size == null) {
			double width = Double.MAX_VALUE;
			size = page.measure(width, context);
			page.setLocation(Point.ZERO);
			textBoxBounds = new Rectangle(getModel().getTextPosition().scale(
					getScale()), size);

		}
		return size;
	}

	@Override
	public CaretResult findCaret(Point location, IMeasureContext context) {
		// Converts the location into page coordinates: subtract P1 relative to the drawing's
		// top-left, scaled by the drawing scale, then subtract the text box offset.
		location = location
				.minus(
						getModel().getLine().getPoint(0.0).minus(
								getDrawing().getTopLeft()).scale(
								getDrawing().getScale())).minus(
						textBoxBounds.getTopLeft());
		return page.findCaret(location, context);
	}

	@Override
	public Point getLocation() {
		// Returns the text box's top-left in the drawing's view coordinates; findElementAtLocation
		// subtracts it to reach page coordinates.
		return getModel().getLine().getPoint(0.0).minus(getDrawing().getTopLeft()).scale(
				getDrawing().getScale()).plus(textBoxBounds.getTopLeft());
	}

	@Override
	public IViewElement findElementAtLocation(Point location,
			IMeasureContext context) {
		return page.findElementAtLocation(location.minus(getLocation()), context);
	}

	

	/**
	 * Sets extension index from a pointer position: its foot on the line and its signed distance
	 * from the line.
	 */
	private void setExtension(int index, Point location, boolean smooth) {
		Vector v1 = getModel().getLine().getVector();
		Line extLine = new Line(location, getModel().getLine().getPoint(index));
		Vector v2 = extLine.getVector();
		// sign of the cross product tells on which side of the line the extension lies
		double prod = v2.getDx() * v1.getDy() - v1.getDx() * v2.getDy();
		// Reduces the cross product to -1, 0 or 1, so that only the side survives; for example, -3
		// becomes -1, and a point on the line gives 0.
		if (prod != 0.0)
			prod /= Math.abs(prod);
		Distance dist = getModel().getLine().distance(location, true);
		double l = getModel().getLine().length();
		// The foot position is scaled by the length before truncating, so truncation applies in
		// drawing units, then divided back to a fraction. The extension length is the side sign
		// times the truncated distance; for example, side -1 and distance 4 give -4.
		getModel().setExtension(
				index,
				getModel().getLine().getPoint(
						Drawing.truncate(dist.getPosition() * l, smooth) / l),
				prod * Drawing.truncate(dist.getDistance(), smooth));
	}
}
