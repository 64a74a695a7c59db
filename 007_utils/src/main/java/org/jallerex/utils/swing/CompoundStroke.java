/*
 * Combines one or more pairs of strokes into a single stroke: each pair strokes the path with its
 * outer stroke, strokes the resulting outline again with its inner stroke, and all results are
 * joined into one shape.
 */
package org.jallerex.utils.swing;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Allows to make for instance filled stroke with contours by passing appropriate
 * data to its constructor. 
 */
public class CompoundStroke implements Stroke {

  public static class Element {
    Stroke outerStroke;
    Stroke innerStroke;
    
    public Element(Stroke outerStroke, Stroke innerStroke) {
      this.outerStroke = outerStroke;
      this.innerStroke = innerStroke;
    }
    
    public Stroke getInnerStroke() {
      return innerStroke;
    }
    
    public Stroke getOuterStroke() {
      return outerStroke;
    }
  }
  
  private ArrayList<Element> elements = new ArrayList<Element>();
  
  public CompoundStroke(Stroke outerStroke, Stroke innerStroke) {
    elements.add(new Element(outerStroke, innerStroke));
  }
  
  public CompoundStroke(Element... elements) {
    this.elements.addAll(Arrays.asList(elements));
  }

  @Override
  public Shape createStrokedShape(Shape p) {
    GeneralPath r = new GeneralPath();
    for (Element e : elements) {
      // For example, a wide outer stroke yields a thick band, and a thin inner stroke then traces
      // that band's edges, giving two parallel contour lines.
      Shape outline = e.outerStroke.createStrokedShape(p);
      Shape strokedOutline = e.innerStroke.createStrokedShape(outline);
      // Appending with connect false keeps each element's shape as separate subpaths; with no
      // elements the result is an empty path.
      r.append(strokedOutline, false);
    }
    return r;
  }
  
}
