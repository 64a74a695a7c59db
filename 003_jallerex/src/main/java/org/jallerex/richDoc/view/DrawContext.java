package org.jallerex.richDoc.view;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

import org.jallerex.richDoc.RichView;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.printing.ElementPageMap;

/**
 * Class representing rendering context. It holds the graphics object,
 * an optional clipping rectangle, caret and anchor, the page map
 * and arbitrary user values.
 */
public class DrawContext implements Cloneable, IMeasureContext
{
    private Graphics2D graphics;
    private Rectangle clipRectangle;
    private RichView richView;
    private boolean focused;
    private Caret caret, anchor;
    private boolean printing;
    private boolean allowLazyBitmapRendering;
    private ElementPageMap pageMap;
    /**
     * Object.clone copies fields shallowly, so clones share this map. A value put through a clone
     * is visible here as well.
     */
    private HashMap<Object, Object> userValues = new HashMap<Object, Object>();

    public DrawContext(Graphics2D graphics)
    {
        this(graphics, null, null, null, null, false, false);
    }

    public DrawContext(Graphics2D graphics,
                       Rectangle clipRectangle,
                       RichView richView,
                       Caret caret,
                       Caret anchor,
                       boolean focused,
                       boolean printing)
    {
        this.graphics = graphics;
        this.clipRectangle = clipRectangle;
        this.richView = richView;
        this.focused = focused;
        this.caret = caret;
        this.anchor = anchor;
        this.printing = printing;
    }

    public void setAllowLazyBitmapRendering(boolean allowLazyBitmapRendering)
    {
        this.allowLazyBitmapRendering = allowLazyBitmapRendering;
    }

    public boolean isLazyBitmapRenderingAllowed()
    {
        return this.allowLazyBitmapRendering;
    }

    public boolean isPrinting()
    {
        return printing;
    }

    public final Rectangle getClipRectangle()
    {
        return clipRectangle;
    }

    public final boolean isFocused()
    {
        return focused;
    }

    public final Graphics2D getGraphics()
    {
        return graphics;
    }

    public final RichView getRichView()
    {
        return richView;
    }

    public Caret getCaret()
    {
        return caret;
    }

    public Caret getAnchor()
    {
        return anchor;
    }

    /**
     * We have absolute coordinates inside document. Since our
     * document is rendered within swing viewport, position of
     * viewport might require for use different correction vector.
     * So we ask for correction vector, which depends on context.
     * @return correction offset
     */
    public Vector getInsetOffset()
    {
        // Needs a rich view; contexts built with only a graphics object have none.
        Insets i = getRichView().getInsets();
        return new Vector(i.left, i.top);
    }

    public boolean isEditable()
    {
        // Without a rich view the context is never editable.
        return richView != null && richView.isEditable();
    }

    public void translate(Point offset)
    {
        graphics.translate(offset.x, offset.y);

        if (clipRectangle != null)
            clipRectangle = clipRectangle.move(new org.jallerex.utils.geom.geom2d.Point(offset).neg());
    }

    public DrawContext createTransformedContext(AffineTransform t)
    {
        DrawContext clone = clone();

        if (t != null)
            clone.graphics.transform(t);

        //we do not calculate transformations for clip rectangle
        //so disable it for now
        clone.clipRectangle = null;

        return clone;
    }

    /**
     * Creates unoptimized rendering context
     * @return clone of this object with disabled clipping rectangle
     * which allows unrestrictive rectangle to be drawn without
     * touching actual clipping algorithms.
     */
    public DrawContext createUnoptimizedContext()
    {
        DrawContext clone = clone();
        // Dropping the clip makes drawing through the clone ignore the clipping rectangle.
        clone.clipRectangle = null;
        return clone;
    }

    protected DrawContext clone()
    {
        try
        {
            return (DrawContext)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen, since this class implements Cloneable.
            throw new InternalError();
        }
    }

    public void setPageMap(ElementPageMap pageMap)
    {
        this.pageMap = pageMap;
    }

    public String getPageNumber(String elementId)
    {
        // "??" stands in when there is no page map or the element id is not in it.
        if (pageMap == null)
            return "??";

        ElementPageMap.LinkTarget target = pageMap.getLinkTarget(elementId);

        // Page numbers are stored zero-based, so index 0 is shown as "1".
        return target != null ? String.valueOf(target.getPageNo() + 1) : "??";
    }

    public boolean isSelectedElement(ViewElement element)
    {
        // Without a rich view nothing counts as selected.
        return richView != null && richView.isSelectedElement(element);
    }

    public Object putUserValue(Object key, Object value)
    {
        return userValues.put(key, value);
    }

    public void putUserValues(HashMap<Object, Object> values)
    {
        userValues.putAll(values);
    }

    public Object getUserValue(Object key)
    {
        return userValues.get(key);
    }
}
