/*
 * Groups drawing elements under one affine transform that a subclass supplies, and draws them
 * through a DrawingTransformView. The group gives no snap points and is not linkable. It rejects
 * geometry listeners and snap point creation. move converts an offset given in the group's outer
 * coordinates into the children's coordinates before passing it on. getModelTransform climbs the
 * content tree, composing every enclosing transform up to the nearest Drawing.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

import org.jallerex.richDoc.drawing.view.DrawingTransformView;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Scriptable;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;

public abstract class DrawingTransform extends CompoundContentElement<IDrawingElement> implements ICompoundDrawingElement<IDrawingElement>, Scriptable {

  public DrawingTransform(String tag, String clazz, String id, String userId) {
    super(tag, clazz, id, userId);
  }

  public abstract AffineTransform getTransform();

  @Override
  public boolean isLinkable() {
    return false;
  }

  @Override
  public SnapPoint[] getSnapPoints() {
    return new SnapPoint[0];
  }

  @Override
  public void addChangedListener(GeometryChangedListener listener) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeChangedListener(GeometryChangedListener listener) {
    throw new UnsupportedOperationException();
  }

  @Override
  public SnapPoint createSnapPoint(String type) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
    return new DrawingTransformView(this, parent, styles);
  }

  protected Drawing getDrawing() {
    return getAncestorOfType(Drawing.class);
  }

  @Override
  public void move(Point offset) {
    // The inverse is applied to both the offset and the origin, and the two results are
    // subtracted. This keeps only the linear part, so any translation in the transform does not
    // shift the offset. For example, a transform scaling by 2 turns an offset of (4, 2) into (2,
    // 1), which is passed to every child.
    try {
      AffineTransform t = getTransform().createInverse();
      Point transformed
          = new Point(t.transform(offset.toAwt(), null))
              .minus(new Point(t.transform(Point.ZERO.toAwt(), null)));
      for (IDrawingElement e : children) {
        e.move(transformed);
      }
    } catch (NoninvertibleTransformException ex) {
      ex.printStackTrace();
    }
  }

  public static AffineTransform getModelTransform(IContentElement model) {
    return getModelTransform(model, new AffineTransform());
  }

  /**
   * Only the transforms of DrawingTransform ancestors are composed, not that of model itself. A
   * Drawing must sit somewhere above model, because the climb continues until one is found.
   * preConcatenate places each outer transform after those below it, so the result maps model's
   * own coordinates into the Drawing's.
   */
  private static AffineTransform getModelTransform(IContentElement model, AffineTransform transform) {
    ICompoundContentElement parent = model.getContentParent();
    if (parent instanceof Drawing) {
      return transform;
    } else if (parent instanceof DrawingTransform) {
      transform.preConcatenate(((DrawingTransform) parent).getTransform());
    }
    return getModelTransform(parent, transform);
  }

}
