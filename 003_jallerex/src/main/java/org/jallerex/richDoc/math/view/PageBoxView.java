/*
 * Wraps a page view so it can act as a box inside a math expression. measure lays the page out
 * with unbounded width and centers it on its vertical midpoint, so the ascent, tight ascent and
 * tight descent all equal half its height. The box adds no leading or trailing gaps, never claims
 * full width, and never reports its children as smaller.
 */
package org.jallerex.richDoc.math.view;

import org.jallerex.richDoc.math.model.PageBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.PageView;
import org.jallerex.utils.geom.geom2d.Size;

public class PageBoxView extends PageView<RowView> implements IMathBoxView
{
    private double ascent;
    private double tightDescent;
    private double tightAscent;

    public PageBoxView(final IContentElement contentElement, final ICompoundViewElement parent, final IStyles styles)
    {
        super(contentElement, parent, styles);
    }

    @Override
    public PageBox getModel()
    {
        return (PageBox) super.getModel();
    }

    @Override
    public boolean isChildSmaller(final IMathBoxView child, final IMeasureContext context)
    {
        return false;
    }

    @Override
    public double getAscent()
    {
        return this.ascent;
    }

    @Override
    public double getTightAscent()
    {
        return this.tightAscent;
    }

    @Override
    public double getTightDescent()
    {
        return this.tightDescent;
    }

    public boolean canContainCaret()
    {
        return true;
    }

    @Override
    public Size measure(final IMeasureContext context)
    {
        // The result is cached after the first call; the ascent fields are set only on that first
        // call.
        if (this.size != null)
        {
            return this.size;
        }
        // Double.MAX_VALUE is passed as the available width. The code that follows relies on
        // super.measure setting size, since it reads size.getHeight().
        super.measure(Double.MAX_VALUE, context);
        this.tightAscent = 0; // default to height measurement

        this.getFont(context);

        // For example, a page 30 high gets an ascent of 15 and extends 15 below the baseline.
        this.ascent = this.size.getHeight() / 2.0;

        this.tightAscent = this.ascent;
        this.tightDescent = this.ascent;

        return this.size;
    }

    @Override
    public boolean isFullWidth(final IMeasureContext context)
    {
        return false;
    }

    @Override
    public double getLeadingGap(final IMathBoxView leftSibling, final IMathBoxView rightSibling, final IMeasureContext context)
    {
        return 0.0;
    }

    @Override
    public double getTrailingGap(final IMathBoxView leftSibling, final IMathBoxView rightSibling, final IMeasureContext context)
    {
        return 0.0;
    }

    @Override
    public double getFixedLeadingGap(final IMeasureContext context)
    {
        return 0;
    }

    @Override
    public double getFixedTrailingGap(final IMeasureContext context)
    {
        return 0;
    }

}
