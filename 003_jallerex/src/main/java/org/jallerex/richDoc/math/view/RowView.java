/*
 * Specializes the generic row base so that an equation's row holds IMathBoxView children; it adds
 * no behavior of its own.
 */
package org.jallerex.richDoc.math.view;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;

public class RowView extends RowViewBase<IMathBoxView>
{
    public RowView(final IContentElement contentElement, final ICompoundViewElement parent, final IStyles styles)
    {
        super(contentElement, parent, styles);
    }

}
