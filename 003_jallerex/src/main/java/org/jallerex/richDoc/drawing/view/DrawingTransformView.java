/*
 * Groups child drawing views under one affine transform taken from the DrawingTransform model, so
 * drawing, hit-testing and shape queries all see the children through that transform. The model
 * transform is applied in unscaled coordinates. draw wraps it between scale and 1/scale steps
 * around the draw location, and contains runs the inverse steps on the query point before asking
 * each child in list order. The children list is the shared state behind the ICompoundViewElement
 * methods, the shape union, the manipulation points and measuring.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jallerex.richDoc.drawing.model.DrawingTransform;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.CoordinateTransformer;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.utils.geom.geom2d.CompoundShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class DrawingTransformView extends DrawingElementView implements
		ICompoundViewElement<IViewElement> {

	public DrawingTransformView(IContentElement model, ICompoundViewElement parent,
			IStyles styles) {
		super(model, parent, styles);
	}

	@Override
	public Rectangle getShapeBounds(boolean includeCtrl, IMeasureContext context) {
		// Bounds are those of the transformed union of the child shapes, so includeCtrl and the
		// context make no difference here.
		return getShape().getBoundingRect(true);
	}

	@Override
	public IDrawingElementView contains(Point point, IMeasureContext context) {
		IDrawingElementView hit;
		double scale = getScale();
		// Undoes the model transform in unscaled coordinates, mirroring draw. If the transform
		// cannot be inverted, nothing is hit, since the children collapse under the
		// transform.
		point = point.scale(1 / scale);
		try {
			point = point.transform(getModel().getTransform()
					.createInverse());
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
			return null;
		}
		point = point.scale(scale);
		// Children are tried in list order and the first non-null hit wins, so an earlier child
		// shadows a later overlapping one. Example: with scale 2 and a model translation by
		// (10,0), a point (40,0) becomes (20,0), then (10,0), then (20,0) before the children see
		// it.
		for (IDrawingElementView e : getChildren()){
			if ((hit = e.contains(point, context)) != null)
				return hit;
		}
		return null;
	}

	@Override
	public IShape2D getShape() {
		// The union is rebuilt on every call from the current children, then passed through the
		// model transform.
		CompoundShape shape = new CompoundShape();
		for (IDrawingElementView view : children)
			shape.add(view.getShape());
		return shape.transform(getModel().getTransform());
	}

	@Override
	public Size measure(IMeasureContext context) {
		return measure(0, context);
	}

	/**
	 * The width argument is ignored. Only rectangular or compound children are measured, and this
	 * view itself reports zero size to its parent.
	 */
	public Size measure(double width, IMeasureContext context) {
		for (IDrawingElementView c : children) {
			if (c.isRectangular() || c instanceof ICompoundViewElement)
				c.measure(context);
		}
		return Size.ZERO;
	}

	public void draw(Point location, DrawContext context) {
		Graphics2D g = context.getGraphics();
		AffineTransform old = g.getTransform();
		DrawingView drawing = getDrawing();
		drawing.getTopLeft();
		double scale = getScale();
		// apply the model transform in unscaled coordinates around the draw location
		AffineTransform t = new AffineTransform();
		t.translate(location.getX(), location.getY());
		t.scale(scale, scale);
		t.concatenate(getModel().getTransform());
		t.scale(1/scale, 1/scale);
		t.translate(-location.getX(), -location.getY());
		// g.transform concatenates onto the current graphics transform, so any transform already
		// set by enclosing views still applies.
		g.transform(t);
		for (IDrawingElementView c : children) {
			c.draw(location, context);
		}
		// Restores the saved transform so views drawn after this one are not affected by the model
		// transform.
		g.setTransform(old);
	}

	@Override
	public DrawingTransform getModel() {
		// The cast throws ClassCastException unless the model given to the constructor is a
		// DrawingTransform.
		return (DrawingTransform) super.getModel();
	}

	/**
	 * Collects every child's manipulation points, in child order, into one array.
	 */
	public IManipulationPoint[] getManipulationPoints() {
		ArrayList<IManipulationPoint> list = new ArrayList<IManipulationPoint>();
		for (IDrawingElementView v : children) {
			list.addAll(Arrays.asList(v.getManipulationPoints()));
		}
		return list.toArray(new IManipulationPoint[list
				.size()]);
	}

	/**
	 * Backs all compound-element methods. getChildren hands out this live list, so changes made
	 * through it alter the children directly.
	 */
	private ArrayList<IDrawingElementView> children = new ArrayList<IDrawingElementView>();

	@Override
	public List<IDrawingElementView> getChildren() {
		return children;
	}

	 @Override
	public void addChild(int index, IViewElement element) {
		// The cast throws ClassCastException for an element that is not an IDrawingElementView,
		// before anything is inserted.
		children.add(index, (IDrawingElementView) element);
	}

	 @Override
	public void addChild(IViewElement element) {
		children.add((IDrawingElementView) element);
	}

	 @Override
	public int indexOf(IViewElement element) {
		return children.indexOf(element);
	}

	 @Override
	public int getChildCount() {
		return children.size();
	}

	 @Override
	public IDrawingElementView getChild(int index) {
		return children.get(index);
	}

	 @Override
	public IDrawingElementView removeChild(int index) {
		return children.remove(index);
	}

	 @Override
	public IViewStyleElement getViewStyleElement(IStyleElement model, IStyles styles)
			throws Exception {
		throw new UnsupportedOperationException();
	}

	 @Override
	public void drawParts(Point point, Set<IViewElement> leaves,
			CoordinateTransformer t, DrawContext renderer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<IViewElement> iterator() {
		// The raw double cast reuses the children list's own iterator, so its remove acts on that
		// list.
		return (Iterator<IViewElement>) (Iterator) children.iterator();
	}

}
