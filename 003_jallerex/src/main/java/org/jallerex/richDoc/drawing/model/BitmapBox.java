/*
 * A bitmap placed in a drawing at a top-left point, read from and written to document XML with x,
 * y, scale and aspect attributes. XmlHandler creates the element, loads its image from the start
 * tag, sets position and scaling, replaces the pixel bytes from a base64 "data" child, and
 * finalizes the element at the end tag. Changes are forwarded to an enclosing Drawing. Snap points
 * and geometry listeners are not supported. The createNew factories wrap either an in-memory image
 * or encoded bytes.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.image.BufferedImage;
import java.util.Locale;

import org.jallerex.richDoc.drawing.view.BitmapBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.InlineBitmap;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.bitmap.WeakImage;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.BASE64;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class BitmapBox extends InlineBitmap implements IDrawingElement
{
  /**
   * Starts at the origin; move replaces it with a shifted point.
   */
  private Point topLeft = Point.ZERO;

  public BitmapBox()
  {
    super("bitmap");
  }

  public BitmapBox(String id)
  {
    super("bitmap", id);
  }

  public static class XmlHandler extends ContentElement.XmlHandlerBase
  {
    public XmlHandler(DocumentBuildContext context, IStyleElement parent,
        String tagName, Attributes attributes)
    {
      // The superclass constructor builds the element through createElement, so getElement already
      // returns a box with its image loaded.
      super(context, tagName, attributes, (ICompoundContentElement) parent);
      BitmapBox b = getElement();
      // A missing x or y makes Double.parseDouble throw, so both attributes are required.
      b.topLeft = new Point(Double.parseDouble(attributes.getValue("x")),
          Double.parseDouble(attributes.getValue("y")));
      // Scale and aspect are optional and use 1.0 as the fallback passed to parseDouble.
      b.scaleX = BitmapBox.parseDouble(attributes.getValue("scale"), 1.0);
      b.aspect = BitmapBox.parseDouble(attributes.getValue("aspect"), 1.0);
    }

    @Override
    protected ContentElement createElement(String tagName, String clazz,
        String id, String userId, Locale locale)
    {
      BitmapBox bitmap = new BitmapBox(tagName, clazz, id, userId);
      // The image is loaded from the start tag before any child is read, which the data handler
      // relies on for width and height.
      bitmap.loadImage(context, attributes);
      return bitmap;
    }

    @Override
    public void endElement(String tagName)
    {
      ((BitmapBox) element).finalizeData(context);
    }

    @Override
    public BitmapBox getElement()
    {
      return (BitmapBox) super.getElement();
    }

    @Override
    public IElementHandler startChildElement(String tagName,
        Attributes attributes)
    {
      // Source-info children are parsed by the shared InlineBitmap helper.
      if ("sourceInfo".equals(tagName))
        return InlineBitmap.parseSourceInfo(getElement(), context, attributes);

      if ("data".equals(tagName))
        return new ElementHandlerAdapter()
        {
          @Override
          public void characters(String characters)
          {
            byte[] data = BASE64.decode(characters);
            BitmapBox b = (BitmapBox) XmlHandler.this.element;
            // Keeps the width and height of the image already loaded and swaps only the bytes, so
            // a data child needs an image from loadImage first.
            b.image = new WeakImage(data, b.image.getWidth(),
                b.image.getHeight());
          }
        };

      return super.startChildElement(tagName, attributes);
    }
  }

  private BitmapBox(String tagName, String clazz, String id, String userId)
  {
    super(tagName, clazz, id, userId);
  }

  public void setTopLeft(Point topLeft)
  {
    this.topLeft = topLeft;
  }

  @Override
  public void move(Point offset)
  {
    topLeft = topLeft.plus(offset);
  }

  @Override
  public boolean isLinkable()
  {
    return true;
  }

  @Override
  protected void writeStartElementAttributes(WriteXmlContext context)
  {
    super.writeStartElementAttributes(context);
    // Coordinates are appended after the inherited attributes, formatted through Drawing.format.
    context.getWriter().writeAttributeString("x", Drawing.format(topLeft.getX()));
    context.getWriter().writeAttributeString("y", Drawing.format(topLeft.getY()));
  }

  public Point getTopLeft()
  {
    return topLeft;
  }

  @Override
  public void fireChange()
  {
    // Only a Drawing parent is notified; any other parent gets no change event.
    ICompoundContentElement parent = getContentParent();
    if (parent instanceof Drawing)
      ((Drawing) parent).fireChange();
  }

  public static BitmapBox createNew(BufferedImage image)
  {
    // The null id is passed straight to the id constructor.
    BitmapBox box = new BitmapBox(null);
    box.image = new WeakImage(image);
    return box;
  }

  public static BitmapBox createNew(byte[] data)
  {
    BitmapBox box = new BitmapBox(null);
    box.image = new WeakImage(data);
    return box;
  }

  public SnapPoint[] getSnapPoints()
  {
    // Null means the bitmap offers no snap points.
    return null;
  }

  public void addChangedListener(GeometryChangedListener listener)
  {
  }

  public void removeChangedListener(GeometryChangedListener listener)
  {
  }

  public SnapPoint createSnapPoint(String type)
  {
    // Creating snap points is rejected outright.
    throw new UnsupportedOperationException();
  }

  public IViewElement createView(ICompoundViewElement parent, IStyles styles)
  {
    return new BitmapBoxView(this, parent, styles);
  }

  public Drawing getDrawing()
  {
    // The nearest Drawing among the ancestors.
    return getAncestorOfType(Drawing.class);
  }
}
