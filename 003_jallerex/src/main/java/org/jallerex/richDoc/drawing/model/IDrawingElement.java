/*
 * Contract for elements placed in a drawing: moving by an offset, link and snap point support, and
 * listeners told when geometry changes.
 */
package org.jallerex.richDoc.drawing.model;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.utils.geom.geom2d.Point;

public interface IDrawingElement extends IContentElement {
  void move(Point offset);

  boolean isLinkable();

  SnapPoint[] getSnapPoints();

  void addChangedListener(GeometryChangedListener listener);

  void removeChangedListener(GeometryChangedListener listener);

  SnapPoint createSnapPoint(String type);
}
