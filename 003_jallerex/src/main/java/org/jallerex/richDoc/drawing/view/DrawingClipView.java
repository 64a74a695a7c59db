/*
 * Clips a group of drawing views to an outline built from some of its own children. Children whose
 * style parent is the model's geometry element make up the clip outline, and all other children
 * are drawn inside that outline. Bounds, hit testing, measuring and manipulation points are all
 * worked out from the children. The geometry view is created on first request and then cached.
 */
package org.jallerex.richDoc.drawing.view;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jallerex.richDoc.drawing.model.DrawingClip;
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

public class DrawingClipView extends DrawingElementView
      implements ICompoundViewElement<IViewElement> {

   public DrawingClipView(IContentElement contentElement,
         ICompoundViewElement parent, IStyles styles) {
      super(contentElement, parent, styles);
   }

   @Override
   public Rectangle getShapeBounds(boolean includeCtrl, IMeasureContext context) {
      // The bounds are those of the compound shape from getShape, so includeCtrl has no effect
      // here.
      return getShape().getBoundingRect(true);
   }

   @Override
   public IDrawingElementView contains(Point point, IMeasureContext context) {
      double scale = getScale();
      point = point.scale(1 / scale);
      point = point.scale(scale);
      IDrawingElementView hit;
      // Children are tried in list order, and the first child that reports a hit wins.
      for (IDrawingElementView e : getChildren()) {
         if ((hit = e.contains(point, context)) != null)
            return hit;
      }
      return null;
   }

   @Override
   public IShape2D getShape() {
      CompoundShape shape = new CompoundShape();
      // Every child's shape is added, both outline children and content children.
      for (IDrawingElementView view : children) {
         shape.add(view.getShape());
      }
      return shape;
   }

   @Override
   public Size measure(IMeasureContext context) {
      return measure(0, context);
   }

   @Override
   public Size measure(double width, IMeasureContext context) {
      for (IDrawingElementView c : children) {
         // Only rectangular or compound children get measured. The clip view itself always reports
         // Size.ZERO.
         if (!c.isRectangular() && !(c instanceof ICompoundViewElement))
            continue;
         c.measure(context);
      }
      return Size.ZERO;
   }

   @Override
   public void draw(Point location, DrawContext context) {
      Graphics2D g = context.getGraphics();

      double scale = getScale();
      // The outline is built in model coordinates, then scaled and moved to location before it is
      // turned into an AWT shape.
      CompoundShape s = new CompoundShape();
      for (IDrawingElementView c : children) {
         if (isGeometry(c))
            s.add(c.getShape());
      }
      // The old clip is saved so it can be restored below. Graphics2D.clip intersects with the
      // current clip, so without the restore, later siblings would stay clipped.
      Shape oldClip = g.getClip();
      g.clip(s.scale(scale).move(location).toAwt());
      for (IDrawingElementView c : children) {
         if (!isGeometry(c))
            c.draw(location, context);
      }
      g.setClip(oldClip);
      // While the drawing is being edited, the outline children are drawn after the clip has been
      // restored, which keeps them fully visible.
      if (getDrawing().isBeingEditted(context))
         for (IDrawingElementView c : children) {
            if (isGeometry(c))
               c.draw(location, context);
         }
   }

   private boolean isGeometry(IDrawingElementView c) {
      // This is an identity comparison against the model's geometry element.
      return c.getModel().getStyleParent() == getModel().getGeometry();
   }

   @Override
   public DrawingClip getModel() {
      return (DrawingClip) super.getModel();
   }

   @Override
   public IManipulationPoint[] getManipulationPoints() {
      // Each child's points are flattened into one array, in child order.
      ArrayList<IManipulationPoint> list = new ArrayList<>();
      for (IDrawingElementView v : children) {
         list.addAll(Arrays.asList(v.getManipulationPoints()));
      }
      return list.toArray(new IManipulationPoint[list.size()]);
   }

   /**
    * Outline children and content children share this one list, and its order sets both drawing
    * order and hit priority.
    */
   private ArrayList<IDrawingElementView> children = new ArrayList<>();
   /**
    * Holds the geometry view after its first creation by getViewStyleElement.
    */
   private DrawingClipGeometryView geometry;

   @Override
   public List<IDrawingElementView> getChildren() {
      return children;
   }

   @Override
   public void addChild(int index, IViewElement element) {
      // An element that is not an IDrawingElementView fails this cast.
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
   public IViewStyleElement getViewStyleElement(IStyleElement model,
         IStyles styles) throws Exception {
      if (model == getModel())
         return this;

      // Any model other than this clip or its geometry is rejected.
      if (model != getModel().getGeometry())
         throw new UnsupportedOperationException();
      if (geometry == null)
         geometry = (DrawingClipGeometryView) model
               .createView(getViewStyleElement(model.getStyleParent(), styles),
                     styles);
      return geometry;
   }

   @Override
   public void drawParts(Point point, Set<IViewElement> leaves,
         CoordinateTransformer translator, DrawContext context) {
      throw new UnsupportedOperationException();
   }

   @Override
   public Iterator<IViewElement> iterator() {
      // The raw cast exposes the children list's own iterator, so removing through it changes the
      // children.
      return (Iterator) children.iterator();
   }

}
