/*
 * Computes the horizontal space placed around a math operator glyph and registers the operator
 * names this view recognizes. getLeadingGap and getTrailingGap both call getGap, swapping the
 * sibling arguments so that the first one is always the sibling on the side being spaced. getGap
 * tests the model's flags in a fixed priority order and returns a coefficient times the font size,
 * so all spacing scales with text size. Only the default case looks at the siblings, through
 * bigGap and isContent. The static block runs once when the class loads, so its registrations
 * exist before any instance is measured.
 */
package org.jallerex.richDoc.math.view;

import org.jallerex.richDoc.math.model.OperatorBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;

public class OperatorBoxView extends GlyphBoxView
{
    /**
     * Each gap constant is a fraction of the font size; for example, at font size 12 the trailing
     * colon gap is 0.4 * 12 = 4.8.
     */
    private static final double LEADING_PUNCT_GAP = 0.08;
    private static final double TRAILING_PUNCT_GAP = 0.15;
    private static final double LEADING_COLON_GAP = 0.16;
    private static final double TRAILING_COLON_GAP = 0.4;
    private static final double REDUCED_GAP = 0.085;
    private static final double EXTENDED_GAP = 0.2;
    private static final double FULL_GAP = 0.17;
    private static final double SMALL_GAP = 0.02;
    private static final double PREFIX_OP_TRAILING_GAP = 0.1;
    private static final double FULL_RELATIONAL_GAP = 0.25;
    private static final double SMALL_RELATIONAL_GAP = 0.05;

    public OperatorBoxView(final IContentElement contentElement, final ICompoundViewElement parent, final IStyles styles)
    {
        super(contentElement, parent, null);
    }

    @Override
    public OperatorBox getModel()
    {
        return (OperatorBox) super.getModel();
    }

    @Override
    public double getLeadingGap(final IMathBoxView leftSibling, final IMathBoxView rightSibling, final IMeasureContext context)
    {
        return this.getGap(leftSibling, rightSibling, true, context);
    }

    /**
     * The first matching branch wins. A relational operator gets the relational gap even if it is
     * also flagged as punctuation. For example, at font size 10 a big relational operator gets 2.5
     * on each side and a small one gets 0.5.
     */
    private double getGap(final IMathBoxView adjacentSibling, final IMathBoxView otherSibling, final boolean leading,
            final IMeasureContext context)
    {
        if (this.getModel().isRelational())
        {
            return (CompoundMathBoxView.isBig(this, context) ? OperatorBoxView.FULL_RELATIONAL_GAP : OperatorBoxView.SMALL_RELATIONAL_GAP)
                    * this.getFontSize(context);
        }

        if (this.getModel().isPunct())
        {
            return (leading ? OperatorBoxView.LEADING_PUNCT_GAP : OperatorBoxView.TRAILING_PUNCT_GAP) * this.getFontSize(context);
        }

        // Only model text equal to "colon" is matched here, giving a narrow leading gap and a wide
        // trailing one; a literal ":" falls through to the later branches.
        if (this.getModel().getText().equals("colon"))
        {
            return (leading ? OperatorBoxView.LEADING_COLON_GAP : OperatorBoxView.TRAILING_COLON_GAP) * this.getFontSize(context);
        }
        else if (this.getModel().isReducedGap())
        {
            return OperatorBoxView.REDUCED_GAP * this.getFontSize(context);
        }
        else if (this.getModel().isNoGap())
        {
            return 0 * this.getFontSize(context);
        }
        else if (this.getModel().isExtendedGap())
        {
            return OperatorBoxView.EXTENDED_GAP * this.getFontSize(context);
        }
        else if (this.getModel().isPrefix())
        {
            return OperatorBoxView.PREFIX_OP_TRAILING_GAP * this.getFontSize(context);
        }
        else
        {
            // In the default case, font size 10 gives 1.7 when bigGap holds and 0.2 otherwise.
            return (this.bigGap(adjacentSibling, otherSibling, context) ? OperatorBoxView.FULL_GAP : OperatorBoxView.SMALL_GAP)
                    * this.getFontSize(context);
        }
    }

    @Override
    public double getTrailingGap(final IMathBoxView leftSibling, final IMathBoxView rightSibling, final IMeasureContext context)
    {
        // Passes the right sibling first, so bigGap checks that a right neighbour exists and that
        // the left neighbour is content.
        return this.getGap(rightSibling, leftSibling, false, context);
    }

    /**
     * A big gap needs a neighbour on the spaced side, a big box, content on the opposite side, and
     * a text other than "/". For a leading "+" at the start of a row the left sibling is null, so
     * it gets only the small gap.
     */
    private boolean bigGap(final IMathBoxView adjacentSibling, final IMathBoxView otherSibling, final IMeasureContext context)
    {
        return (adjacentSibling != null) && CompoundMathBoxView.isBig(this, context) && this.isContent(otherSibling)
                && !"/".equals(this.getModel().getText());
    }

    /**
     * A punctuation word does not count as content, any other non-null sibling does, and null does
     * not.
     */
    private boolean isContent(final IMathBoxView sibling)
    {
        if (sibling instanceof MathWordView)
        {
            return !((MathWordView) sibling).getModel().isPunctuation();
        }
        return sibling != null;
    }

    /**
     * The first list registers names under their own symbol. The later pairs map an input name to
     * a different display symbol with a boolean flag, and registerText marks names that are shown
     * as ordinary text.
     */
    static
    {
        // pre-defined math operators
        register("+", "-", "/", "=", ">", "'", "ge", "gg", "geqslant", "ne", "times", "pm", "mp", "in", "vee", "wedge", "lnot",
                "subset", "subseteq", "cup", "cap", "sqcup", "sqcap", "forall", "exists", "approx", "sim", "simeq", "pipe", ";",
                ",", ".", "cdot", ":", "*", "!", "equiv", "propto", "perp", "odot", "oplus", "otimes", "bigodot", "bigoplus",
                "Rightarrow", "div", "Leftrightarrow", "rightarrow", "mapsto", "leftrightarrow", "dots", "cdots", "vdots", "ddots",
                "circ", "bullet", "star", "vdash", "models", "leadsto");

        // operators with different internal and display symbolic names
        register("mid", "pipe", false);
        register("to", "rightarrow", false);
        register("land", "wedge", false);
        register("lor", "vee", false);
        register("neg", "lnot", false);
        register("colon", ":", false);
        register("gets", "rightarrow", true);
        register("Leftarrow", "Rightarrow", true);
        register("leftarrow", "rightarrow", true);
        register("<", ">", true);
        register("le", "ge", true);
        register("ll", "gg", true);
        register("supset", "subset", true);
        register("supseteq", "subseteq", true);

        register("rddots", "ddots", true);
        register("leqslant", "geqslant", true);

        // some operators we will display as regular text
        registerText(new String[] { "!", "?" });
    }
}
