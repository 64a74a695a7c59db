/*
 * Renders an InfoMessage model as an inline icon chosen by the message's severity, with the
 * message text shown only as a tooltip. The first call to measure stores the size, font and ascent
 * in inherited fields, and later calls reuse them while size stays non-null. draw paints the
 * selection highlight and any distinct background over those bounds, then the icon.
 */
package org.jallerex.richDoc.view;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.InfoMessage;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.math.MathUtils;

public class InfoMessageView extends InlineViewElement
{
    /**
     * Padding in pixels on each side of the icon; measure adds 2 * GAP, so a 16-pixel-wide icon
     * measures 18 wide.
     */
    private static final int GAP = 1;

    public InfoMessageView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles)
    {
        super(contentElement, parent);
    }

    @Override
    public void draw(Point location, DrawContext context)
    {
        Rectangle bounds = getBounds().offset(location);
        // Highlight first, then any differing background, and the icon last at the rounded
        // top-left corner of the bounds.
        if (getSelectionMode() == SelectionMode.FULL)
        {
            context.getGraphics().setColor(HIGHLIGHT_COLOR);
            context.getGraphics().fill(bounds.toAwt());
        }
        if (hasDifferentBack(context))
        {
            context.getGraphics().setColor(getBackColor(context));
            context.getGraphics().fill(bounds.toAwt());
        }
        Icon icon = getIcon();
        icon.paintIcon(context.getRichView(), context.getGraphics(), MathUtils.round(bounds
            .getLeft()), MathUtils.round(bounds.getTop()));
        
    }

    private Icon getIcon()
    {
        return ErrorLabel.getIcon(getModel().getSeverity());
    }

    @Override
    public Size measure(double maxWidth, IMeasureContext context)
    {
        // The width limit is ignored, because the icon's size does not depend on the available
        // width.
        return measure(context);
    }
    

    @Override
    public Size measure(IMeasureContext context)
    {
        // The font and ascent are computed only on this first pass, together with the size.
        if (size == null)
        {
            font = getFont(context);
            FontMetrics met = context.getGraphics().getFontMetrics(font);
            baselineAscent = met.getAscent();
            size = new Size(2 * GAP + getIcon().getIconWidth(), 2 * GAP + getIcon().getIconWidth());
        }

        return size;
    }

    @Override
    public String getTooltipText()
    {
        return getModel().getMessage();
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }
    
    @Override
    public InfoMessage getModel()
    {
        return (InfoMessage)super.getModel();
    }
    
    /**
     * Width of the message in the label font plus 20 * GAP, so a 100-pixel string gives 120.
     */
    @Override
    public double maxWidth(IMeasureContext context)
    {
        Font font = getFont(context);
        FontMetrics met = context.getGraphics().getFontMetrics(font);
        return new Rectangle(met.getStringBounds(getModel().getMessage(), context.getGraphics()))
            .getWidth()
            + 20 * GAP;
    }

    /**
     * Always the look-and-feel label font, regardless of the document styles or the context.
     */
    @Override
    public Font getFont(IMeasureContext context)
    {
        return UIManager.getFont("Label.font");
    }

}
