/*
 * Callback told which drawing element's geometry changed.
 */
package org.jallerex.richDoc.drawing.model;

public interface GeometryChangedListener {
  void geometryChanged(IDrawingElement changed);
}
