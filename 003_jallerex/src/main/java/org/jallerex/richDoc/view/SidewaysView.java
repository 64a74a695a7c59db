/*
 * Lays out its first child rotated a quarter turn counter-clockwise, so the content reads from
 * bottom to top.
 */
package org.jallerex.richDoc.view;

import java.awt.geom.AffineTransform;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Sideways;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class SidewaysView extends CompoundViewElement<IViewElement>
{
	public SidewaysView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles)
	{
		super(contentElement, parent, styles);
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
			if(getChildCount() == 0)
			{
				size = Size.ZERO;
			}
			else
			{
				final IViewElement child = getChild(0);
				
				// The child is laid out 50 font sizes wide, whatever width is offered, and its
				// sides then swap. At font size 12 it gets 600, and a child measuring 600 by 40
				// yields a 40 by 600 box.
				final Size childSize = child.measure(getFontSize(context) * 50, context);
				
				// the content is rotated, so width and height swap
				size = new Size(childSize.getHeight(), childSize.getWidth());
				
				child.setLocation(Point.ZERO);
			}
		}
		
		return size;
	}
	
	@Override
	public void draw(Point location, DrawContext context)
	{
		Rectangle bounds = prepareDraw(location, context);
		
		if(bounds == null)
		{
			return;
		}
		
		AffineTransform t = new AffineTransform();
		
		t.rotate(-Math.PI / 2);
		
		AffineTransform o = context.getGraphics().getTransform();
		
		DrawContext transformed = context.createTransformedContext(t);
		
		// Under the -90° rotation a point (x, y) lands at (y, -x). This origin therefore puts the
		// child's top-left at the box's bottom-left corner. The saved transform is restored
		// afterward so that later drawing is not rotated.
		super.draw(new Point(-location.getY() - size.getHeight(), location.getX()), transformed);
		
		context.getGraphics().setTransform(o);
	}

	@Override
	public Sideways getModel()
	{
		return (Sideways)super.getModel();
	}
	
	/**
	 * A rotated block is kept whole on one page.
	 */
	@Override
	public boolean canSpanPages(IMeasureContext context)
	{
		return false;
	}
}
