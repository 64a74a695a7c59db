/*
 * Shows an icon from the model as an inline element, padded by GAP on each side, with the model's
 * alt text as its tooltip.
 */
package org.jallerex.richDoc.view;

import java.awt.FontMetrics;

import javax.swing.Icon;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.SystemIcon;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.math.MathUtils;

public class SystemIconView extends InlineViewElement
{
	public SystemIconView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles)
	{
		super(contentElement, parent);
	}
	
	private static final int GAP = 1;
	
	@Override
	public void draw(Point location, DrawContext context)
	{
		Rectangle bounds = getBounds().offset(location);
		
		if(getSelectionMode() == SelectionMode.FULL)
		{
			context.getGraphics().setColor(HIGHLIGHT_COLOR);
			
			context.getGraphics().fill(bounds.toAwt());
		}
		
		// Drawn after the highlight, so a different background colour covers the full-selection
		// highlight.
		if(hasDifferentBack(context))
		{
			context.getGraphics().setColor(getBackColor(context));
			
			context.getGraphics().fill(bounds.toAwt());
		}
		
		Icon icon = getModel().getIcon();
		
		// The icon is painted at the rounded top-left corner of the bounds.
		icon.paintIcon(context.getRichView(), context.getGraphics(), MathUtils.round(bounds.getLeft()), MathUtils.round(bounds.getTop()));
	}
	
	@Override
	public Size measure(double width, IMeasureContext context)
	{
		return measure(context);
	}
	
	@Override
	public Size measure(IMeasureContext context)
	{
		if(size == null)
		{
			font = getFont(context);
			
			FontMetrics metrics = context.getGraphics().getFontMetrics(font);
			
			this.baselineAscent = metrics.getAscent();
			
			Icon icon = getModel().getIcon();
			
			// The size comes from the icon alone, with GAP added on both sides: a 16 by 16 icon
			// gives 18 by 18. The font is read only to set the baseline ascent.
			size = new Size(2 * GAP + icon.getIconWidth(), 2 * GAP + icon.getIconHeight());
		}
		
		return size;
	}
	
	@Override
	public String getTooltipText()
	{
		return getModel().getAlt();
	}
	
	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public SystemIcon getModel()
	{
		return (SystemIcon)super.getModel();
	}

	/**
	 * The icon cannot wrap, so its maximum width is its measured width.
	 */
	@Override
	public double maxWidth(IMeasureContext context)
	{
		return measure(context).getWidth();
	}
}
