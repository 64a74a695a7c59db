/*
 * A drawing element that stores a user script as compressed source plus compressed compiled
 * bytecode, positioned by a rectangle. In XML, a geometry child sets the rectangle, and source and
 * compiled children carry base64 of the compressed bytes; writeXmlBody emits them in that same
 * order. getCustomSource decompresses the source lazily. setCustomBytecode stores new bytes and
 * drops the cached class, so the next getCustomClass defines it again through a fresh class loader
 * in the restricted DOMAIN. That domain grants a few runtime permissions, plus read access below
 * CustomBoxProtectionDir.dir when it is set at class initialization.
 */
package org.jallerex.richDoc.drawing.model;

import java.io.FilePermission;
import java.nio.ByteBuffer;
import java.security.AccessControlException;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.drawing.view.CustomBoxCodeBase;
import org.jallerex.richDoc.drawing.view.CustomBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.BASE64;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class CustomBox extends ContentElement implements IDrawingElement
{
  /**
   * Defaults to the origin with a 1 by 1 size.
   */
  private Rectangle    rectangle    = new Rectangle(Point.ZERO, new Size(1.0, 1.0));
  /**
   * Compressed UTF-8 script text; compiledData below holds compressed bytecode. Both are stored
   * exactly as decoded from base64.
   */
  public byte[]        sourceData;
  public byte[]        compiledData;
  /**
   * Caches for the defined class and the decoded source, filled on first access.
   */
  private Class        customClass;
  private String       customSource;

  public static class XmlHandler extends ContentElement.XmlHandlerBase
  {
    public XmlHandler(DocumentBuildContext context, IStyleElement parent,
        String tagName, Attributes attributes)
    {
      super(context, tagName, attributes, (ICompoundContentElement) parent);
    }

    @Override
    protected ContentElement createElement(String tagName, String clazz,
        String id, String userId, Locale locale)
    {
      return new CustomBox(tagName, clazz, id);
    }

    @Override
    public IElementHandler startChildElement(String tagName,
        Attributes attributes)
    {
      final CustomBox customBox = (CustomBox) element;
      if ("geometry".equals(tagName))
      {
        // Position and size come from the tag's attributes, so its content is ignored.
        customBox.rectangle = Drawing.parseRectangle(attributes);
        return NOP;
      }

      if ("source".equals(tagName))
      {
        return new ElementHandlerAdapter()
        {
          @Override
          public void characters(String characters)
          {
            // Stores the decoded bytes still compressed; decompression waits until the source is
            // requested.
            customBox.sourceData = BASE64.decode(characters);
          }
        };
      }

      if ("compiled".equals(tagName))
      {
        return new ElementHandlerAdapter()
        {
          @Override
          public void characters(String characters)
          {
            customBox.compiledData = BASE64.decode(characters);
          }
        };
      }
      return super.startChildElement(tagName, attributes);
    }

    @Override
    protected boolean acceptsObject(String tagName)
    {
      // Only page and table tag names are reported as accepted.
      return tagName.equals("page") || tagName.equals("table");
    }
  }

  public CustomBox(String tagName, String clazz, String id)
  {
    super(tagName, clazz, id);
  }

  public CustomBox()
  {
    this("customBox", null, null);
  }

  /**
   * Built once when the class initializes, so CustomBoxProtectionDir.dir must be set before
   * CustomBox is first loaded.
   */
  public static final ProtectionDomain DOMAIN = createRestrictedDomain();

  // Defines user-compiled classes inside the restricted protection domain.
  private static class MyClassLoader extends ClassLoader
  {

    public MyClassLoader(ClassLoader parent)
    {
      super(parent);
    }

    public Class defineClass(byte[] byteCode)
    {
      // A null name lets the class name come from the bytecode, and the class is bound to DOMAIN's
      // permissions.
      return defineClass(null, ByteBuffer.wrap(byteCode), CustomBox.DOMAIN);
    }
  }

  public void move(Point offset)
  {
    rectangle = rectangle.offset(offset);
    fireGeometryChanged();
  }

  private static ProtectionDomain createRestrictedDomain()
  {
    try
    {
      Permissions perm = new Permissions();
      // Grants package access for sun.java2d and the geom2d package, plus package-definition
      // checks for geom2d.
      perm.add(new RuntimePermission("accessClassInPackage.sun.java2d"));
      perm.add(new RuntimePermission(
          "accessClassInPackage.org.jallerex.utils.geom.geom2d"));
      perm.add(new RuntimePermission(
          "checkPackageDefinition.org.jallerex.utils.geom.geom2d"));

      if (CustomBoxProtectionDir.dir != null)
        perm.add(new FilePermission(CustomBoxProtectionDir.dir + "/-", "read"));
      // Reuses CustomBox's own code source but attaches only the permissions above.
      return new ProtectionDomain(CustomBox.class.getProtectionDomain()
          .getCodeSource(), perm);
    }
    catch (AccessControlException e)
    {
      System.out.println("create protection domain failed, access control");
      // Leaves DOMAIN null when the permission setup is denied.
      return null;
    }
  }

  public void setTopLeft(Point topLeft)
  {
    // Keeps the current size and moves only the corner.
    rectangle = new Rectangle(topLeft, rectangle.getSize());
    fireGeometryChanged();
  }

  private void fireGeometryChanged()
  {
  }

  public Point getTopLeft()
  {
    return rectangle.getTopLeft();
  }

  public Size getSize()
  {
    return rectangle.getSize();
  }

  public void fireChange()
  {
    ICompoundContentElement parent = getContentParent();
    // Only a Drawing parent is notified.
    if (parent instanceof Drawing)
      ((Drawing) parent).fireChange();
  }

  public Rectangle getRectangle()
  {
    return rectangle;
  }

  public void setSize(Size size)
  {
    rectangle = new Rectangle(rectangle.getTopLeft(), size);
    fireGeometryChanged();
  }

  @Override
  public boolean isLinkable()
  {
    return true;
  }

  public SnapPoint[] getSnapPoints()
  {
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
    return null;
  }

  public Rectangle getBoundingRect()
  {
    return rectangle;
  }

  public IViewElement createView(ICompoundViewElement parent, IStyles styles)
  {
    return new CustomBoxView(this, parent, styles);
  }

  @Override
  protected void writeXmlBody(WriteXmlContext context)
  {
    // Geometry, source and compiled are written in the order the handler reads them, then the
    // inherited body follows.
    Drawing.writeRectangle(context.getWriter(), "geometry", rectangle);
    if (sourceData != null)
      context.getWriter().writeElement(
          "source",
          new String[] { BASE64.encode(sourceData) });
    if (compiledData != null)
      context.getWriter().writeElement(
          "compiled",
          new String[] { BASE64.encode(compiledData) });
    super.writeXmlBody(context);
  }

  public String getCustomSource()
  {
    // Decompresses, then decodes as UTF-8. With no stored source a placeholder comment is
    // returned, and that placeholder is cached.
    if (customSource == null)
      if (sourceData != null)
        customSource = StringUtils.UTF8.decode(
            ByteBuffer.wrap(ArrayUtils.decompress(sourceData))).toString();
      else
        customSource = "// put your script here";
    return customSource;
  }

  public void setCustomSource(String source)
  {
    this.customSource = source;
    // Caches the text and stores it as compressed UTF-8 bytes, then notifies the drawing.
    this.sourceData = ArrayUtils.compress(StringUtils.UTF8.encode(source));
    fireChange();
  }

  public void setCustomBytecode(byte[] data)
  {
    compiledData = ArrayUtils.compress(data);
    // Clearing the cache makes the next getCustomClass define the class from the new bytes.
    customClass = null;
    fireChange();
  }

  public Class<? extends CustomBoxCodeBase> getCustomClass()
  {
    if (customClass == null)
    {
      // Stays null while no compiled data exists, so the definition is retried on each call.
      customClass = defineClass(compiledData);
    }
    return customClass;
  }

  private Class defineClass(byte[] byteCodeCompressed)
  {
    if (byteCodeCompressed != null)
    {
      // A new loader per definition lets the same class name be defined again after new bytecode,
      // since one loader cannot define a name twice.
      MyClassLoader loader = new MyClassLoader(getClass()
          .getClassLoader());
      return loader.defineClass(ArrayUtils.decompress(byteCodeCompressed));
    }
    return null;
  }

  public Icon getIcon()
  {
    return ResourceManager.getIcon("customBox.png", CustomBoxView.class);
  }
}
