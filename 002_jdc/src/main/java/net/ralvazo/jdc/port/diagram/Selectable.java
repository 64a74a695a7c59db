/*
 * Base for diagram elements. It fixes the grid unit D_SNAP, parses integer coordinates from
 * consecutive tokens, and sets the stroke and color for a drawing role from view styles.
 */
package net.ralvazo.jdc.port.diagram;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public abstract class Selectable implements ISelectable
{
	public static final int D_SNAP = 100;
	
	public static Point parsePoint(String[] tokens, int index)
	{
		return new Point(Integer.parseInt(tokens[index]), Integer.parseInt(tokens[index+1]));
	}

	public static Size parseSize(String[] tokens, int index)
	{
		return new Size(Integer.parseInt(tokens[index]), Integer.parseInt(tokens[index+1]));
	}

	public static Rectangle parseRect(String[] tokens, int index)
	{
		return new Rectangle(Integer.parseInt(tokens[index]), Integer.parseInt(tokens[index+1]), Integer.parseInt(tokens[index+2]), Integer.parseInt(tokens[index+3]));
	}
	
	protected void configure(DrawContext context, DiagramBoxView view, String prefix)
	{
		configure(context, view, prefix, null);
	}

	protected void configure(DrawContext context, DiagramBoxView view, String prefix, float[] dash)
	{
		// Width is D_SNAP times the "<prefix>LineWidth" style, which defaults to 0.1 and so gives
		// 10 units. Color comes from "<prefix>Color", which defaults to black. Example: prefix
		// "pin" reads "pinLineWidth" and "pinColor".
		context.getGraphics().setStroke(new BasicStroke(
				D_SNAP * view.getStyleValue(prefix+"LineWidth", context, 0.1f),
				BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND,
				10,
				dash,
				0));
		context.getGraphics().setColor(view.getStyleValue(prefix+"Color", context, Color.black));
	}
}
