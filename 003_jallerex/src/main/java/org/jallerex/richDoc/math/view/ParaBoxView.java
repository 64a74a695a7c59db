/*
 * Wraps a paragraph so it can act as a box inside a math expression. measure lays the paragraph
 * out with unbounded width, derives the ascent from the paragraph's baseline minus the math
 * baseline offset, and takes the tight extents from measuring the model's text with
 * MathWordView.measureText. The box adds no spacing gaps and never claims full width.
 * processKeyStroke filters out line-break strokes before delegating to the paragraph.
 */
package org.jallerex.richDoc.math.view;

import java.awt.Font;

import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.math.model.ParaBox;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.ParagraphView;
import org.jallerex.richDoc.view.Selection;
import org.jallerex.utils.geom.geom2d.Size;

public class ParaBoxView extends ParagraphView implements IMathBoxView
{
    private double ascent;
    private double tightDescent;
    private double tightAscent;

    public ParaBoxView(final IContentElement contentElement, final ICompoundViewElement parent, final IStyles styles)
    {
        // The content element must be a Paragraph; any other type makes this cast throw
        // ClassCastException.
        super((Paragraph) contentElement, parent, styles);
    }

    @Override
    public ParaBox getModel()
    {
        return (ParaBox) super.getModel();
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
        // The first call caches size and sets the ascent fields; later calls return the cached
        // size unchanged.
        if (this.size != null)
        {
            return this.size;
        }
        // The layout runs with unbounded width. size is expected to be set by this call, since it
        // is returned below.
        super.measure(Double.MAX_VALUE, context);
        this.tightAscent = 0; // default to height measurement

        final Font font = this.getFont(context);
        // Measures the model's text in the paragraph's font; the same font is passed for both font
        // arguments.
        final MathWordView.TextBoxMeasureInfo measureInfo = MathWordView
                .measureText(font, font, this.getModel().getText(), context, false);

        // Moves the paragraph's baseline ascent to the math baseline by subtracting MathWordView's
        // baseline offset for this font.
        this.ascent = this.getBaselineAscent() - MathWordView.getBaselineOffset(context.getGraphics(), this.getFont(context));

        this.tightAscent = measureInfo.getTightAscent();
        this.tightDescent = measureInfo.getTightDescent();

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

    @Override
    public Selection processKeyStroke(final Caret caret, final KeyStroke stroke, final ActionContext context)
    {
        // LINE_BREAK and NEW_LINE strokes return null and never reach ParagraphView's handling;
        // every other stroke is delegated to it.
        if (stroke.getType() == KeyStrokeType.LINE_BREAK || stroke.getType() == KeyStrokeType.NEW_LINE)
        {
            return null;
        }
        else
        {
            return super.processKeyStroke(caret, stroke, context);
        }
    }

}
