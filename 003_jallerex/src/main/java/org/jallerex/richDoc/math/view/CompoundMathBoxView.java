/*
 * Lays out a math box built from child math boxes, with each child positioned relative to this
 * box's vertical centre. Width-constrained measuring is passed to the context-only measure. The
 * font size shrinks when the parent box asks for it, and inter-box gaps default to zero. The tight
 * ascent and descent are computed from the children's own tight extents.
 */
package org.jallerex.richDoc.math.view;

import java.util.Iterator;

import org.jallerex.richDoc.math.model.ICompoundMathBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.CompoundViewElement;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Size;

abstract public class CompoundMathBoxView<C extends IMathBoxView> extends CompoundViewElement<C> implements IMathBoxView
{
    public CompoundMathBoxView(IContentElement model, ICompoundViewElement parent, IStyles localStyles)
    {
        super(model, parent, localStyles);
    }

    @Override
	public ICompoundMathBox getModel() { return (ICompoundMathBox)super.getModel(); }
    @Override
	public boolean isChildSmaller(IMathBoxView child, IMeasureContext context) { return false; }

    @Override
	public Float getAccumulatedFloatStyleValue(String propRef, IMeasureContext context)
    {
        Float result = super.getAccumulatedFloatStyleValue(propRef, context);
        // A parent that reports this box as a smaller child cuts the accumulated font size to
        // three quarters. For example, 16 becomes 12. The parent's isChildSmaller decides this,
        // and this class's own version always answers false.
        if("fontSize".equals(propRef) && result != null && this.getParent() instanceof IMathBoxView)
        {
            if(((IMathBoxView)this.getParent()).isChildSmaller(this, context))
            {
                return new Float(result.floatValue() * 0.75);
            }
        }
        return result;
    }

    @Override
	public double getAscent() { return size.getHeight() / 2; }    // Vertical center
    @Override
	public double getTightAscent()
    {
        // Here the reference line is the centre, which sits half the height below the top.
        double base = getAscent();
        double ascent = 0;
        // The maximum starts at 0, so the result is never negative. Zero-size children are
        // skipped, so they cannot stretch it.
        for(IViewElement e : children)
        {
            IMathBoxView child = (IMathBoxView)e;
            if(child.getSize().equals(Size.ZERO)) { continue; }
            // Take the child's baseline offset above our centre and add the child's tight ascent.
            // With height 20 the base is 10. A child at y 2 with ascent 5 and tight ascent 3 gives
            // 10-2-5+3 = 6.
            double topAscent = base - child.getLocation().getY() - child.getAscent() + child.getTightAscent();
            ascent = Math.max(ascent, topAscent);
        }
        return ascent;
    }
    @Override
	public double getTightDescent()
    {
        double base = getAscent();
        double descent = 0;
        for(IViewElement e : children)
        {
            IMathBoxView child = (IMathBoxView)e;
            if(child.getSize().equals(Size.ZERO)) { continue; }
            // This mirrors the tight ascent: the baseline's offset below the centre plus the
            // child's tight descent. With base 10, y 2, ascent 5 and tight descent 4, this gives
            // 2-10+5+4 = 1.
            double bottomDescent = child.getLocation().getY() - base + child.getAscent() + child.getTightDescent();
            descent = Math.max(descent, bottomDescent);
        }
        return descent;
    }
    @Override
	public Size measure(double availableWidth, IMeasureContext context) { return measure(context); }
	public IMathView getMath() { return MathBoxView.getMath(this); }
    static public double getMathFontSize(IMathBoxView math, IMeasureContext context) { return MathBoxView.getMath(math).getFontSize(context); }
    public double getMathFontSize(IMeasureContext context) { return getMathFontSize(this, context); }
    public boolean canContainCaret() { return true; }
    /**
     * This is true only for a RowView whose single child is a MathWordView with empty text. Any
     * other box type, or a row with more children, is not empty.
     */
    static public boolean isEmptyBox(IMathBoxView box)
    {
        if(!(box instanceof RowView)) { return false; }
        RowView row = (RowView)box;
        if(row.getChildCount() == 0)
        {
            throw new IllegalStateException();    // There should be at least one (empty) word box.
        }
        if(row.getChildCount() > 1) { return false; }
        IViewElement child = row.getChild(0);
        return (child instanceof MathWordView && ((MathWordView)child).getModel().getText().length() == 0);
    }
    protected RowView getRow(int index) { return (RowView)children.get(index); }
    /**
     * The enum ordinal is used as the child index, so the order of the constants must match the
     * order of the children.
     */
    public C getChild(Enum e) { return getChild(e.ordinal()); }

    @Override
	public double getLeadingGap(IMathBoxView leftSibling, IMathBoxView rightSibling, IMeasureContext context) { return 0; }
    @Override
	public double getTrailingGap(IMathBoxView leftSibling, IMathBoxView rightSibling, IMeasureContext context) { return 0; }
    @Override
	public double getFixedLeadingGap(IMeasureContext context) { return 0; }
    @Override
	public double getFixedTrailingGap(IMeasureContext context) { return 0; }
    /**
     * This is an exact float comparison of the enclosing math's font size with the box's own. It
     * is true only when no shrinking was applied.
     */
    static public boolean isBig(IMathBoxView math, IMeasureContext context) { return getMathFontSize(math, context) == getFontSize(math, context); }
    public boolean isBig(IMeasureContext context) { return getMathFontSize(context) == getFontSize(context); }
    public boolean isSmaller() { return MathBoxView.isSmaller(this); }
}
