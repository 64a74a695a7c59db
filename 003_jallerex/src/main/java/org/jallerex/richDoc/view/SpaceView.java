/*
 * Views a single space as an inline element, sized from the width of one space character in the
 * current font. It draws no glyph, only a background fill when it is selected, highlighted or has
 * a different background. Visibility can be switched off from outside through the static
 * setVisible, and isVisible combines that flag with the inherited rule.
 */
package org.jallerex.richDoc.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.Rectangle2D;

import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

/**
 * Represent a word delimiter but unlike conventional text words, spaces are not combined into
 * a single entity but are kept separately so that they can be used as content elements.
 */
public class SpaceView extends InlineViewElement
{
	private boolean visible = true;
	
	public SpaceView(Space contentElement, ICompoundViewElement parent, IStyles styles)
	{
		super(contentElement, parent);
	}

	@Override
	public void draw(Point location, DrawContext context)
	{
		if(!isVisible(context))
		{
			return;
		}
		
		Rectangle bounds = getBounds().offset(location);
		
		Color color = null;
		
		// Fill priority: a selection wins over the full-selection highlight, which wins over a
		// different background. When none of these applies, nothing is painted.
		if(isSelected(this, context))
		{
			color = SELECTED_COLOR_TRANSPARENT;
		}
		else if(getSelectionMode() == SelectionMode.FULL)
		{
			color = HIGHLIGHT_COLOR;
		}
		else if(hasDifferentBack(context))
		{
			color = getBackColor(context);
		}
		
		if(color != null)
		{
			context.getGraphics().setColor(color);
			
			context.getGraphics().fill(bounds.toAwt());
		}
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
			// Hidden spaces measure as zero. Otherwise the font and baseline ascent are stored
			// alongside the size, and all three are computed only while size is null.
			if(isHidden(context))
			{
				size = Size.ZERO;
			}
			else
			{
				font = getFont(context);
				
				FontMetrics metrics = context.getGraphics().getFontMetrics(font);
				
				this.baselineAscent = metrics.getAscent();

				Rectangle2D bounds = metrics.getStringBounds(" ", context.getGraphics());
				
				size = new Size(bounds.getWidth(), metrics.getAscent() + metrics.getDescent());
			}
		}
		
		return size;
	}
	
	@Override
	public boolean isEmpty()
	{
		return false;
	}
	
	@Override
	public boolean isVisible(IMeasureContext context)
	{
		return visible && super.isVisible(context);
	}
	
	/**
	 * Elements that are not a SpaceView are ignored.
	 */
	public static void setVisible(IInlineViewElement element, boolean visible)
	{
		if(element instanceof SpaceView)
		{
			((SpaceView)element).visible = visible;
		}
	}
	
	/**
	 * Recomputes the space width on every call instead of using the cached size.
	 */
	@Override
	public double maxWidth(IMeasureContext context)
	{
		Font font = getFont(context);
		
		FontMetrics metrics = context.getGraphics().getFontMetrics(font);
		
		return new Rectangle(metrics.getStringBounds(" ", context.getGraphics())).getWidth();
	}
	
	/**
	 * Returns a visible block character so that spaces show up in text output.
	 */
	@Override
	public String toString()
	{
		return "\u2581";
	}

	@Override
	public Space getModel()
	{
		return (Space)super.getModel();
	}
}
