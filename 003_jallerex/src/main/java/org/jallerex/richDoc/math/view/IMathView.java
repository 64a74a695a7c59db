/*
 * Compound view holding math box children, with an editing flag and a font size looked up through
 * a measure context.
 */
package org.jallerex.richDoc.math.view;

import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;

public interface IMathView extends ICompoundViewElement<IMathBoxView>
{
    boolean isEditing();
    void setEditing(boolean isEditing);
    float getFontSize(IMeasureContext ctx);
}
