/*
 * Models a button placed in a drawing by its upper-left point, carrying an action that defaults to
 * restart. It moves with the drawing but offers no snap points, links or geometry notifications.
 * Its XML form stores the action and point as attributes, and the nested handler reads them back,
 * falling back to restart and Point.ZERO when they are missing or invalid.
 */
package org.jallerex.richDoc.drawing.model;

import java.util.Locale;

import org.jallerex.richDoc.drawing.view.SwfButtonView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.xml.sax.Attributes;

public class SwfButton extends ContentElement implements IDrawingElement
{
    private Point upperLeft = Point.ZERO;

    public static enum Action
    {
        restart;

        /**
         * Maps a name to an action; null or a name that is no constant, such as stop, gives
         * restart because the exception from valueOf is caught.
         */
        public static Action fromString(String name)
        {
            if (name == null)
            {
                return restart;
            }
            try
            {
                return valueOf(name);
            }
            catch(Throwable ex)
            {
                return restart;
            }
        }

    }

    public SwfButton(String tagName, String clazz, String id, String userId)
    {
        super(tagName, clazz, id, userId);
    }

    public SwfButton()
    {
        super("swfButton");
    }

    /**
     * Shifts the button by adding delta to upperLeft.
     */
    public void move(Point delta)
    {
        upperLeft = upperLeft.plus(delta);
    }

    public boolean isLinkable()
    {
        return false;
    }

    /**
     * Returns null, not an empty array, so a caller iterating the result needs a null check.
     */
    public SnapPoint[] getSnapPoints()
    {
        return null;
    }

    /**
     * Geometry listeners are neither stored nor notified.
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

    private Action action = Action.restart;

    protected void writeStartElementAttributes(WriteXmlContext ctx)
    {
        super.writeStartElementAttributes(ctx);
        ctx.getWriter().writeAttributeString("action", action.toString());
        // The point's attributes are written after the action, through writePoint with a null
        // second argument.
        upperLeft.writePoint(ctx.getWriter(), null);
    }

    @Override
    public SwfButtonView createView(ICompoundViewElement parent, IStyles styles)
    {
        return new SwfButtonView(this, parent, styles);
    }

    public static class XmlHandler extends ContentElement.XmlHandlerBase
    {
        /**
         * The base constructor supplies element, cast here to SwfButton, before action and point
         * are read; a point that fails to parse for any reason leaves the button at Point.ZERO.
         */
        public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes)
        {
            super(context, tagName, attributes, (ICompoundContentElement)parent);
            SwfButton button = ((SwfButton)element);
            button.action = Action.fromString(attributes.getValue("action"));
            try
            {
                button.upperLeft = Point.parsePoint(attributes);
            }
            catch(Throwable ex)
            {
                button.upperLeft = Point.ZERO;
            }
        }

        protected SwfButton createElement(String tagName, String clazz, String id, String userId, Locale locale)
        {
            return new SwfButton(tagName, clazz, id, userId);
        }

    }

    public Point getUpperLeft()
    {
        return upperLeft;
    }

    public void setUpperLeft(Point upperLeft)
    {
        this.upperLeft = upperLeft;
    }

    /**
     * Fixed label, the same for every action.
     */
    public String getText()
    {
        return "Start Animation";
    }
}
