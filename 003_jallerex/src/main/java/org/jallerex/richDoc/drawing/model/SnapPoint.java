/*
 * Describes a point on a drawing element where others can attach, and writes and reads it as an
 * empty snap element holding the host's id and the point type. Reading resolves the id later
 * through an element reference, then asks the host to recreate the point by type and hands it to a
 * client.
 */
package org.jallerex.richDoc.drawing.model;

import org.jallerex.richDoc.model.ElementReference;
import org.jallerex.richDoc.model.ElementReferences;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public abstract class SnapPoint
{
    public static final String TAG_NAME = "snap";

    public abstract IDrawingElement getHost();
    public abstract String getType();
    public abstract Point getPosition();
 
    public void writeXml(WriteXmlContext ctx)
    {
        ctx.getWriter().writeStartElement(TAG_NAME, new String[]{"id", "type"}, new String[]{getHost().getID(), getType()});
        ctx.getWriter().writeEndElement(TAG_NAME);
    }

    public static interface SnapPointClient
    {
        void setSnapPoint(SnapPoint snapPoint);
    }

    /**
     * Only the snap tag is accepted; any other throws UnsupportedOperationException. The returned
     * handler ignores content, and the client is called from the reference's update, not during
     * this call, and only when the target resolved to an element.
     */
    public static IElementHandler parse(String tagName, Attributes atts, ElementReferences elementReferences, SnapPointClient client)
    {
        if (TAG_NAME.equals(tagName))
        {
            final String type = atts.getValue("type");
            new ElementReference(atts.getValue("id"), elementReferences)
            {
                @Override
                public void update(Serializer object)
                {
                    super.update(object);
                    IDrawingElement elem = (IDrawingElement) getTarget();
                    if (elem != null)
                    {
                        client.setSnapPoint(elem.createSnapPoint(type));
                    }
                }
            };
            return ElementHandlerAdapter.NOP;
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }
}
