/*
 * Serves as the root view of a document. It has no parent, and it refuses to be measured, so both
 * measure calls throw UnsupportedOperationException.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Size;

/**
 * Root view of a document; it has no parent and cannot be measured.
 */
public class DocumentView
    extends CompoundViewElement<IViewElement>
{
    public DocumentView(Document contentElement,
                        IStyles styles)
    {
        // A null parent makes this the top of every upward parent walk.
        super(contentElement, null, styles);
    }

    public void locateStyle(IStyles styles)
    {
        super.locateStyle(styles);
    }

    public Size measure(double width, IMeasureContext context)
    {
        throw new UnsupportedOperationException();
    }

    public Size measure(IMeasureContext context)
    {
        throw new UnsupportedOperationException();
    }
}
