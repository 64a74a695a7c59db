package org.jallerex.richDoc.math.view;

import org.jallerex.richDoc.math.model.IMathBox;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;

/**
 * View of one math box, which reports its baseline and the spacing it wants next to its
 * neighbours.
 */
public interface IMathBoxView extends IViewElement
{
    public IMathBox getModel();

    public boolean isChildSmaller(IMathBoxView child, IMeasureContext ctx);

    /**
     * Gaps receive both neighbours, so spacing can depend on the pair rather than on one box
     * alone.
     */
    public double getLeadingGap(IMathBoxView left, IMathBoxView right, IMeasureContext ctx);

    public double getTrailingGap(IMathBoxView left, IMathBoxView right, IMeasureContext ctx);

    public double getFixedLeadingGap(IMeasureContext ctx);

    public double getFixedTrailingGap(IMeasureContext ctx);

    /**
     * Returns distance from element's top to its baseline.
     */
    public double getAscent();

    /**
     * Returns positive distance from full ascent and descent that are required by view
     * to top and bottom of currently drawn element
     */
    public double getTightAscent();

    /**
     * Returns positive distance from full ascent and descent that are required by view
     * to top and bottom of currently drawn element
     */
    public double getTightDescent();
}
