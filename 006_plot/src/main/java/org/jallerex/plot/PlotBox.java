/*
 * A drawing element that places a plot in a document. It keeps a bounding rectangle and a
 * rendering spec, writes both to XML as bounds and renderingSpec children, reads them back through
 * XmlHandler, and shows itself through a PlotBoxView. Scripts reach plot vectors by name, and
 * dotted names are resolved one segment at a time through PrefixScriptable. Script reads return
 * values interpolated against the current spec's first independent vector. update clears the plots
 * and passes a change on to the enclosing drawing.
 */
package org.jallerex.plot;

import java.awt.Color;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.GeometryChangedListener;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Scriptable;
import org.jallerex.richDoc.model.ScriptableAdapter;
import org.jallerex.richDoc.model.Updateable;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleTemplateGroup;
import org.jallerex.richDoc.style.StyleTemplateItem;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class PlotBox extends ContentElement implements IDrawingElement, Scriptable, Updateable
{
  /**
   * Default bounds of 20 by 10 at the origin, used until XML or setSize replaces them.
   */
  private Rectangle rectangle = new Rectangle(Point.ZERO, new Size(20, 10));
  protected Plots plots;
  
  
  public PlotBox()
  {
    super("plot");
  }

  public void move(Point offset)
  {
    // The moved rectangle is returned rather than changed in place, so the field must be
    // reassigned.
    rectangle = rectangle.move(offset);
  }

  public void setRenderingSpec(PlotsRenderingSpec renderingSpec)
  {
    this.renderingSpec = renderingSpec;
  }

  /**
   * Each box starts with its own default spec, and clone copies it so boxes never share one.
   */
  protected PlotsRenderingSpec renderingSpec = new PlotsRenderingSpec();
  
  public PlotBox(String tagName, String clazz, String id, String userId)
  {
    super(tagName, clazz, id, userId);
  }

  public boolean isLinkable()
  {
    return true;
  }

  /**
   * Offers no snap points, and createSnapPoint likewise returns null, so callers must handle null.
   */
  public SnapPoint[] getSnapPoints()
  {
    return null;
  }

  /**
   * Geometry listeners are ignored, and fireChange notifies the enclosing drawing instead.
   */
  public void addChangedListener(GeometryChangedListener listener)
  {
  }

  public void removeChangedListener(GeometryChangedListener listener)
  {
  }

  public SnapPoint createSnapPoint(String type)
  {
    return null;
  }

  public Rectangle getBoundingRect()
  {
    return rectangle;
  }

  public IViewElement createView(ICompoundViewElement parent, IStyles styles)
  {
    return new PlotBoxView(this, parent, styles);
  }

  public Plots getPlots()
  {
    // In this class updatePlots only returns the field, so the result is whatever setPlots last
    // stored, possibly null.
    updatePlots();
    return plots;
  }

  public Rectangle getRectangle()
  {
    return rectangle;
  }

  public Size getSize()
  {
    return rectangle.getSize();
  }
  
  public static class XmlHandler extends ContentElement.XmlHandlerBase
  {
    public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
    {
      super(context, tagName, attributes, (ICompoundContentElement) parent);
    }

    protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
    {
      return new PlotBox(tagName, clazz, id, userId);
    }
    
    public IElementHandler startChildElement(String tagName, Attributes attributes)
    {
      // Bounds come only from attributes, so the NOP handler skips any nested content.
      if("bounds".equals(tagName))
      {
        ((PlotBox) element).rectangle = Rectangle.parse(attributes);
        return NOP;
      }
      // Reading of the spec's content is handed to the spec's own handler.
      if("renderingSpec".equals(tagName))
        return ((PlotBox) element).renderingSpec.xmlHandler();
      
      return super.startChildElement(tagName, attributes);
    }
  }

  protected void writeXmlBody(WriteXmlContext context)
  {
    // Writes the same child tags the handler accepts, bounds before renderingSpec, and then the
    // base element body.
    rectangle.write(context.getWriter(), "bounds");
    renderingSpec.writeXml(context.getWriter());
    super.writeXmlBody(context);
  }
  public PlotsRenderingSpec getRenderingSpec()
  {
    return renderingSpec;
  }
  public void fireChange()
  {
    Drawing drawing = getAncestorOfType(Drawing.class);
    // Does nothing when the box is not inside a Drawing.
    if(drawing != null)
      drawing.fireChange();
  }
  public void setSize(Size size)
  {
    // Keeps the top-left corner fixed while resizing.
    rectangle = new Rectangle(rectangle.getTopLeft(), size);
  }
  public Icon getIcon()
  {
    return ResourceManager.getIcon("plt.png", PlotBox.class);
  }

  public StyleTemplateGroup getCustomStyleTemplate()
  {
    // Builds a root with a plot group of eight frame, grid, axis, curve and mark settings, plus a
    // curves group. Widths are marked "%" with a default of 0.01.
    StyleTemplateGroup root = new StyleTemplateGroup(null, null);
    
    StyleTemplateGroup groupPlot = new StyleTemplateGroup(root, "plot");
    
    groupPlot.add(new StyleTemplateItem(groupPlot, "frameColor", Color.class, false, null, Color.BLACK));
    groupPlot.add(new StyleTemplateItem(groupPlot, "frameLineWidth", Float.class, false, "%", .01f));
    groupPlot.add(new StyleTemplateItem(groupPlot, "gridColor", Color.class, false, null, Color.BLACK));
    groupPlot.add(new StyleTemplateItem(groupPlot, "gridLineWidth", Float.class, false, "%", .01f));
    groupPlot.add(new StyleTemplateItem(groupPlot, "axisColor", Color.class, false, null, Color.BLACK));
    groupPlot.add(new StyleTemplateItem(groupPlot, "axisLineWidth", Float.class, false, "%", .01f));
    groupPlot.add(new StyleTemplateItem(groupPlot, "curveLineWidth", Float.class, false, "%", .01f));
    groupPlot.add(new StyleTemplateItem(groupPlot, "markLineWidth", Float.class, false, "%", .01f));
    
    root.getChildren().add(groupPlot);

    StyleTemplateGroup groupCurves = new StyleTemplateGroup(root, "curves");
    // Produces curve1 through curve16, each with Color, Mark and LineWidth, giving 48 items in
    // all.
    for(int i = 0; i < 16; i++)
    {
      String s = "curve" + (i + 1);
      groupCurves.add(new StyleTemplateItem(groupCurves, s + "Color", Color.class, false, null, Color.BLACK));
      groupCurves.add(new StyleTemplateItem(groupCurves, s + "Mark", PointMark.class, false, null, PointMark.ex));
      groupCurves.add(new StyleTemplateItem(groupCurves, s + "LineWidth", Float.class, false, "%", .01f));
    }
    
    root.getChildren().add(groupCurves);
    
    return root;
  }

  public PlotBox clone(CloneContext context)
  {
    PlotBox clone = (PlotBox) super.clone(context);
    
    // Gives the clone a separate copy of the spec so that editing one box does not change the
    // other.
    clone.renderingSpec = renderingSpec.clone();
    
    return clone;
  }

  public String[] getKeys()
  {
    // The box exposes no plain values, and putValue and getValue always throw.
    return new String[0];
  }

  public void putValue(String key, Object value)
  {
    throw new UnsupportedOperationException("no value for plot");
  }

  public Object getValue(String key)
  {
    throw new UnsupportedOperationException("no value for plot");
  }

  public Plots updatePlots()
  {
    return plots;
  }
  public void setPlots(Plots plots)
  {
    this.plots = plots;
  }

  public Scriptable getObject(String name)
  {
    updatePlots();
    // Lookups go through the rendering spec's plot rather than the plots field.
    Plot plot = renderingSpec.getPlot();
    
    // An exact bare-name match returns an object whose key is parsed as the argument. A
    // non-numeric key throws NumberFormatException.
    for(final IVector v : plot.getVectors())
      if(name.equals(v.getBareName()))
      {
        return new ScriptableAdapter()
        {
          public Object getValue(String key)
          {
            double arg = Double.parseDouble(key);
            
            return getVectorValue(
              renderingSpec.getCurrentSpec().getIndependentVector(0),
              v,
              arg);
          }
        };
      }
    
    // Otherwise a vector named like "v.a.b" makes "v" resolve to a prefix object. Its
    // getObject("a") then checks "v.a", and its getObject("b") matches "v.a.b".
    for(final IVector v : plot.getVectors())
    {
      if(name.equals(StringUtils.getBefore(v.getBareName(), ".")))
      {
        // Captures the independent vector now, so later spec changes do not affect the returned
        // object.
        return new PrefixScriptable(this, name + ".", plot, renderingSpec.getCurrentSpec().getIndependentVector(0));
      }
    }
    
    return super.getObject(name);
  }

  public static class PrefixScriptable extends ScriptableAdapter
  {
    private String prefix;
    private IVector indep;
    private Plot plot;
    private IContentElement element;
    
    public PrefixScriptable(IContentElement element, String prefix, Plot plot, IVector indep)
    {
      this.element = element;
      this.prefix = prefix;
      this.plot = plot;
      this.indep = indep;
    }

    public Scriptable getObject(String name)
    {
      // The prefix already ends with a dot, so fullName is the dotted path so far.
      String fullName = prefix + name;
      
      for(final IVector v : plot.getVectors())
      {
        if(fullName.equals(v.getBareName()))
        {
          return new ScriptableAdapter()
          {
            public Object getValue(String key)
            {
              double arg = Double.parseDouble(key);
              
              return getVectorValue(indep, v, arg);
            }
          };
        }
      }
      
      
      for(final IVector v : plot.getVectors())
      {
        // The trailing dot stops "v.a" from matching a vector named "v.ab".
        if(v.getBareName().startsWith(fullName + "."))
        {
          return new PrefixScriptable(element, fullName + ".", plot, indep);
        }
      }
      
      // No vector has this exact name or this prefix, so the failure is reported with the full
      // dotted name.
      throw noSuchScriptingObject(element, fullName);
    }
  }

  /**
   * Reads dep at arg by interpolating against indep's sample points. indep must be non-empty and
   * dep at least as long, or the array reads fail.
   */
  public static double getVectorValue(IVector indep, IVector dep, double arg)
  {
    double[] ipoints = indep.getPoints();
    
    double to = ipoints[ipoints.length - 1];
    // Wraps arg with MathUtils.mod against the last independent point before the range checks.
    arg = MathUtils.mod(arg, to);
    
    // Values before the first sample or after the last clamp to dep's first or last point.
    if(arg < ipoints[0])
      return dep.getPoints()[0];
    if(arg > ipoints[ipoints.length - 1])
      return dep.getPoints()[ipoints.length - 1];
    
    // linear interpolation between the neighbouring points
    int index = CollectionUtils.getHighestLower(ipoints, arg);
    double fine = 0;
    // With ipoints {0,1,2}, dep {10,20,30} and index 2 for arg 1.5, fine is 0.5 and the result is
    // 20*0.5+30*0.5 = 25.
    if(index > 0)
      fine = (arg - ipoints[index - 1]) / (ipoints[index] - ipoints[index - 1]);
    else
      index = 1;
    
    if(fine == 0) 
      return dep.getPoints()[index - 1] ;
    return dep.getPoints()[index - 1] * (1 - fine) + dep.getPoints()[index] * fine;
  }

  public void update()
  {
    // The field is cleared before updatePlots so the old value is not returned. Listeners of the
    // enclosing drawing are then notified.
    plots = null;
    updatePlots();
    
    fireChange();
  }
}
