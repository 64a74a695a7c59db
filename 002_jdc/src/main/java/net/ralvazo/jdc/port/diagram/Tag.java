/*
 * A text tag made of a string, a visibility flag and an offset from its owner. load reads four
 * consecutive tokens. draw and getBoundingRect both shift by the font ascent, so the offset is the
 * text's top-left rather than its baseline.
 */
package net.ralvazo.jdc.port.diagram;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;

public class Tag
{
	private String value;
	private boolean visible;
	private Point position; 

	public Tag()
	{
	}

	public static Tag load(String[] tokens, int index)
	{
		// Needs value, visibility, x and y from the index onward, otherwise it returns null.
		if(tokens.length<index+4)
			return null;
		
		Tag tag = new Tag();
		
		tag.value = tokens[index];
		tag.visible = tokens[index+1].equals("1");
		tag.position = Selectable.parsePoint(tokens, index+2);
		
		return tag;
	}

	public void draw(DrawContext context, Point offset)
	{
		if(!visible)
			return;
		
		offset = offset.plus(position);

		
		Graphics2D g = context.getGraphics();
		FontMetrics fm =  g.getFontMetrics();
		// The baseline is moved down by the ascent so the position marks the top of the text.
		g.drawString(value, (float)offset.getX(), (float) (offset.getY()+fm.getAscent()));
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public boolean isVisible()
	{
		// A visible tag with a blank value still reports itself as not visible.
		return visible && value.trim().length()>0;
	}

	public Rectangle getBoundingRect(IMeasureContext context)
	{
		Graphics2D g = context.getGraphics();
		FontMetrics fm =  g.getFontMetrics();
		// String bounds are measured from the baseline, so adding the ascent aligns them with
		// draw. They use the current font, and the result ignores the visible flag.
		return new Rectangle(fm.getStringBounds(value, g)).move(position.plus(0, fm.getAscent()));
	}
}
