/*
 * Free text at a fixed diagram position. load takes exactly four tokens, using tokens 1 and 2 as
 * the position and token 3 as the text. draw paints with the current font, with the baseline
 * lowered by the ascent.
 */
package net.ralvazo.jdc.port.diagram;

import java.awt.FontMetrics;
import java.util.HashSet;
import java.util.Hashtable;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.StringUtils;

public class Text extends Selectable
{
	private Point pos;
	private String text;
	
	public Text(String text)
	{
		this.text = text;
	}

	@Override
	public Rectangle getBoundingRect(IMeasureContext context)
	{
		return null;
	}

	@Override
	public void draw(DrawContext context, DiagramBoxView view, Hashtable<IntPoint, Integer> junctions, HashSet<Connector> buses)
	{
		FontMetrics fm =  context.getGraphics().getFontMetrics();
		// Adding the ascent makes pos the top of the text rather than its baseline.
		context.getGraphics().drawString(text, (float)pos.getX(), (float)pos.getY()+fm.getAscent());
	}

	public static Text load(String[] tokens)
	{
		if(tokens.length!=4)
			throw new RuntimeException("bad text "+StringUtils.join(tokens, " "));
		Text text = new Text(tokens[3]);
		text.pos = parsePoint(tokens, 1);
		return text;
	}
}
