/*
 * Shows a bitmap placed in a drawing and lets the user resize it by its corners, pick a
 * transparent color and delete it. Geometry comes from the BitmapBox model in drawing units and is
 * multiplied by the scale of the enclosing DrawingView wherever view coordinates are needed, so
 * the view must sit under a DrawingView. During a drag, four corner manipulation points rewrite
 * the model's scale and top-left, and an undo step is built from values saved when the drag
 * started. A clip style, when set, limits painting.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.drawing.model.DrawingShape;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.InlineBitmapView;
import org.jallerex.richDoc.view.Selection;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.geom.geom2d.Anchor;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.swing.undo.UndoRecord;

/**
 * View of a bitmap in a drawing. The model keeps the top-left corner in drawing units plus
 * separate x and y scale factors. Drawn size is pixel size × scale × SCALE, and view
 * coordinates are further multiplied by the drawing scale.
 */
public class BitmapBoxView extends InlineBitmapView implements IDrawingElementView {

	@Override
	public BitmapBox getModel() {
		return (BitmapBox) super.getModel();
	}

	public BitmapBoxView(final IContentElement contentElement, final ICompoundViewElement parent, final IStyles styles) {
		super(contentElement, parent, styles);
	}

	/**
	 * Looks up the nearest DrawingView ancestor; the scale, delete and absolute-bounds code all
	 * depend on it being present.
	 */
	public DrawingView getDrawing() {
		return getAncestorOfType(this, DrawingView.class);
	}

	protected double getScale() {
		return getDrawing().getScale();
	}

	@Override
	public Point getLocation() {
		// The view location is the model's top-left in drawing units times the drawing scale.
		return getBox().getTopLeft().scale(getScale());
	}

	@Override
	public boolean isRectangular() {
		return true;
	}

	private BitmapBox getBox() {
		return getModel();
	}

	@Override
	public IDrawingElementView contains(final Point point, final IMeasureContext context) {
		double scale = getScale();
		// The shape bounds are in drawing units, so they are scaled before the point distance is
		// compared against MAX_DISTANCE.
		return (getShapeBounds(false, context).scale(scale).distance(point, true) < MAX_DISTANCE) ? this : null;
	}

	@Override
	public IShape2D getClipShape() {
		return getShapeBounds(false, null);
	}

	@Override
	public Rectangle getShapeBounds(final boolean includeCtrl, final IMeasureContext context) {
		// Example: a 200×100 pixel bitmap with scaleX 0.5 and scaleY 1 gets the size 100·SCALE ×
		// 100·SCALE at the model's top-left.
		return new Rectangle(getBox().getTopLeft(), getBitmapSize().scale(SCALE * getBox().getScaleX(),
				SCALE * getBox().getScaleY()));
	}

	@Override
	public IShape2D getShape() {
		return getShapeBounds(false, null);
	}

	@Override
	public Selection processKeyStroke(final Caret caret, final KeyStroke stroke, final ActionContext context) {
		// The parent is selected first so the selection does not keep pointing at the element
		// being removed; the stroke is still passed on to the superclass afterwards.
		if (stroke.getType() == KeyStrokeType.DELETE_AFTER) {
			// select the parent before removing this element
			context.getRichView().setSelectedElements(getParent());
			getDrawing().getModel().removeChild(getModel());
		}
		return super.processKeyStroke(caret, stroke, context);
	}

	@Override
	public IViewElement findElementAtLocation(final Point location, final IMeasureContext context) {
		// no child element is found at any location
		return null;
	}

	@Override
	public boolean expectsMouseClick() {
		// Mouse clicks are requested only while the user is picking the transparent color.
		return settingTransparentColor;
	}

	@Override
	public JComponent[] getContextMenu(final ActionContext context, final MouseEvent event) {
		return new ContextMenuController(context, this).getContextMenu();
	}

	@Override
	public void draw(final Point location, final DrawContext context) {
		// The clip shape is in drawing units, so it is scaled and moved to the drawing location
		// and then intersected with the current clip. The previous clip is restored after painting
		// so that later drawing is not cut off.
		DrawingShape clip = (DrawingShape) getStyleValue("clip", context);
		Graphics2D g = context.getGraphics();
		Shape oldClip = g.getClip();
		if (clip != null) {
			double scale = getScale();
			IShape2D shape = clip.getShape().scale(scale).move(location);
			g.clip(shape.toAwt());
		}
		super.draw(location, context);
		if (clip != null) {
			g.setClip(oldClip);
		}
	}

	private static class Actions extends DrawingElementView.Actions {

		public Actions(final ActionContext context) {
			super(context);
		}

		@Override
		protected Class<? extends IViewElement> getHostClass() {
			return BitmapBoxView.class;
		}
	}

	private class ContextMenuController extends InlineBitmapView.ContextMenuController {

		public ContextMenuController(final ActionContext context, final IDrawingElementView view) {
			super(context);
		}

		@Override
		protected void createMenu() {
			// The drawing-element entries are written into the menu first, with their Actions
			// created on first use; super.createMenu then adds the bitmap entries.
			new DrawingElementView.ContextMenuControllerStatic(context, BitmapBoxView.this, menu) {

				private BitmapBoxView.Actions actions;

				@Override
				protected BitmapBoxView.Actions getActions() {
					if (actions == null) {
						actions = new BitmapBoxView.Actions(context);
					}
					return actions;
				}
			};

			super.createMenu();
		}
	}

	private class ResizeManipulationPoint extends ManipulationPoint {

		/**
		 * dragStarted must run before createUndoRecord, because undo restores the scale and
		 * top-left saved there while redo uses the values read when the record is made.
		 */
		private Size oldScale;
		private Point oldPoint;
		private int x, y;

		public ResizeManipulationPoint(final BitmapBox model, final int x, final int y) {
			super(model, IManipulationPoint.PointType.POINT);
			this.x = x;
			this.y = y;
		}

		@Override
		public void dragStarted() {
			oldScale = BitmapBoxView.this.getModel().getScale();
			oldPoint = BitmapBoxView.this.getModel().getTopLeft();
		}

		@Override
		protected UndoRecord createUndoRecord() {
			final Size newScale = BitmapBoxView.this.getModel().getScale();
			final Point newPoint = BitmapBoxView.this.getModel().getTopLeft();
			return new AbstractUndoRecord("Resize") {

				public void undo() {
					BitmapBoxView.this.getModel().setScale(oldScale);
					BitmapBoxView.this.getModel().setTopLeft(oldPoint);
					BitmapBoxView.this.getModel().fireChange();
				}

				public void redo() {
					BitmapBoxView.this.getModel().setScale(newScale);
					BitmapBoxView.this.getModel().setTopLeft(newPoint);
					BitmapBoxView.this.getModel().fireChange();
				}

				@Override
				public String toString() {
					// The record is described as old and new rectangles built from top-left and
					// scale.
					return new Rectangle(oldPoint, oldScale) + " -> " + new Rectangle(newPoint, newScale);
				}
			};
		}

		@Override
		public Point getLocation() {
			// x and y pick the corner of the drawing-unit bounds: 0 is left or top and 1 is right
			// or bottom.
			Rectangle bounds = BitmapBoxView.this.getShapeBounds(false, null);
			return bounds.getPoint(new Size(x, y));
		}

		@Override
		public void setLocation(final Point location, final boolean smooth, final boolean ctrl,
				final SnapPoint snapPoint, final DrawContext context) {
			// The current drawn size and top-left are computed in drawing units, and the cursor is
			// snapped on each axis. The anchor style then decides which edge stays fixed, and the
			// result is written back to the model as scale factors plus a top-left.
			final double scale = SCALE;
			int imageWidth = BitmapBoxView.this.getModel().getImage().getWidth();
			double width = imageWidth * BitmapBoxView.this.getModel().getScaleX() * scale;
			int imageHeight = BitmapBoxView.this.getModel().getImage().getHeight();
			double height = imageHeight * BitmapBoxView.this.getModel().getScaleY() * scale;
			// zero corner
			double anchorX = BitmapBoxView.this.getModel().getTopLeft().getX();
			double anchorY = BitmapBoxView.this.getModel().getTopLeft().getY();

			// anchor
			Anchor anchor = BitmapBoxView.this.getStyleValue("anchor", context, Anchor.topLeft);

			// left (top) point relative to Anchor
			double cursorX = truncatePercent(x, anchorX, anchorX + width, location.getX(), imageWidth * scale,
					smooth);
			// Snapping uses the unscaled image size times SCALE, so the step does not depend on
			// the current scale factors.
			double cursorY = truncatePercent(y, anchorY, anchorY + height, location.getY(), imageHeight * scale,
					smooth);

			// resize according to anchor
			width = getSize(x, anchor.getPad().getDx(), width, cursorX, anchorX);
			// getSize yields the new extent on each axis from the snapped cursor and the old left
			// or top edge.
			height = getSize(y, anchor.getPad().getDy(), height, cursorY, anchorY);

			// change anchor position
			if (anchor.getPad().getDx() == x) {
				// When the dragged corner is on the anchor side, that edge follows the cursor, so
				// the opposite edge stays put.
				anchorX = cursorX;
			}
			if (anchor.getPad().getDy() == y) {
				anchorY = cursorY;
			}

			// maintain non-distorted image
			if (!ctrl && x == 1 && y == 1) {
				// recalculate height from width to keep the aspect ratio
				height = width * imageHeight / imageWidth;
			}

			// Only the bottom-right handle without ctrl keeps the aspect ratio: height is taken
			// from width, e.g. a 200×100 image dragged to width 80 gets height 40. The size is
			// then turned back into scale factors by dividing by SCALE and the pixel size.
			BitmapBoxView.this.getModel().setScale(new Size(width / scale / imageWidth, height / scale / imageHeight));
			BitmapBoxView.this.getModel().setTopLeft(new Point(anchorX, anchorY));
		}

		private double truncatePercent(final double axis, final double low, final double high, final double point,
				final double logSize, final boolean smooth) {
			// The step is a tenth of the image's SCALE-sized extent, or a thousandth when smooth.
			double w = smooth ? logSize / 1000.0 : logSize / 10.0; // truncation width
			// For axis 0 the distance is measured back from the high edge; otherwise it is
			// measured forward from the low edge before MathUtils.truncate is applied.
			return (axis == 0) ? (high - MathUtils.truncate(high - point, w)) : // right/bottom
					(low + MathUtils.truncate(point - low, w)); // left/top
		}

		private double getSize(final int axis, final double anchorType, final double oldSize, final double cursorPos,
				final double oldAnchor) {
			// Example: axis 1 with anchor 0, old edge 10 and cursor 60 gives 50. Axis 0 with
			// anchor 0, old size 50, old edge 10 and cursor 4 gives 56, and the edge moves to 4,
			// so the right side stays at 60.
			if (axis == anchorType) {
				final double diff = oldAnchor - cursorPos;
				return (axis == 0) ? oldSize + diff : oldSize - diff;
			} else {
				final double diff = oldAnchor - cursorPos;
				return (axis == 0) ? diff : -diff;
			}
		}
	}

	@Override
	public IManipulationPoint[] getManipulationPoints() {
		ArrayList<IManipulationPoint> list = new ArrayList<IManipulationPoint>();
		// One handle per corner: (0,0), (0,1), (1,0) and (1,1).
		list.add(new ResizeManipulationPoint(getModel(), 0, 0));
		list.add(new ResizeManipulationPoint(getModel(), 0, 1));
		list.add(new ResizeManipulationPoint(getModel(), 1, 0));
		list.add(new ResizeManipulationPoint(getModel(), 1, 1));
		return list.toArray(new IManipulationPoint[list.size()]);
	}

	@Override
	public boolean isSelected(final DrawContext context) {
		return ViewElement.isSelected(this, context);
	}

	@Override
	public void manipPointClicked(final IManipulationPoint manipPoint, final ActionContext context) {
	}

	@Override
	public boolean processMouseClick(final Point point, final MouseEvent event, final ActionContext context) {
		if (settingTransparentColor) {
			double scale = getScale();
			// The click is turned into bitmap pixel coordinates: subtract the scaled top-left,
			// then divide by view scale × pixel factor × getScaleX() (getScaleY() for y).
			Point p = point.minus(getModel().getTopLeft().scale(scale))
					.scale(1 / (scale * SCALE * getModel().getScaleX()),
							1 / (scale * SCALE * getModel().getScaleY()));
			// The transparent-color mode lasts for a single click: the flag is cleared,
			// resampledImageRef is reset, and true consumes the click.
			getModel().setTransparentColor(p);
			settingTransparentColor = false;
			resampledImageRef = null;
			return true;
		}
		return super.processMouseClick(point, event, context);
	}

	@Override
	public Rectangle getAbsoluteBounds() {
		Rectangle shapeBounds = getShapeBounds(false, null);
		double scale = getScale();
		DrawingView drawing = getDrawing();
		Insets insets = drawing.getInsets();
		// Example: drawing absolute top-left (100,50), insets (5,5), drawing top-left (0,0), model
		// top-left (10,20) and scale 2 give (125,95), with the drawing-unit size doubled.
		return new Rectangle(drawing.getAbsoluteBounds().getTopLeft().plus(insets.getTopLeft())
				.plus(getModel().getTopLeft().minus(drawing.getTopLeft()).scale(scale)), shapeBounds.getSize()
				.scale(scale));
	}
}
