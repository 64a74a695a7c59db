/*
 * Draws a net label as a short pin line with a round bulb, or a filled square for an external
 * port, pointing in one of four directions. load reads the element from tokens, and both bounds
 * and drawing derive the pin end and bulb center through getSecondPoint.
 */
package net.ralvazo.jdc.port.diagram;

import java.util.HashSet;
import java.util.Hashtable;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.CollectionUtils;

public class Label extends Selectable implements ITaggable
{
	private final static int BULK_R = 25;
	
	private boolean externalPort;
	private Point position;
	private int rotation;
	private Tag tag;
	
	public static Label load(String[] tokens)
	{
		Label label = new Label();
		
		label.externalPort = tokens[0].equals("port");
		label.position = parsePoint(tokens, 1);
		// Masking keeps the rotation in 0..3, so the switch in getSecondPoint always matches a
		// case.
		label.rotation = Integer.parseInt(tokens[3]) & 3;
		label.tag = Tag.load(tokens, 4);
		
		return label;
	}

	private Point getSecondPoint(double l)
	{
		// Rotation 0 points up (negative y), 1 right, 2 down and 3 left. Example: position (200,
		// 300), rotation 1 and l = 100 give (300, 300).
		Point p = position;
		
		switch(rotation)
		{
			case 0:
				return p.plus(0, -l);
			case 1:
				return p.plus(l, 0);
			case 2:
				return p.plus(0, l);
			case 3:
				return p.plus(-l, 0);
		}
		
		return p;
	}

	@Override
	public Rectangle getBoundingRect(IMeasureContext context)
	{
		// Spans from the pin point to the bulb center, grown by the bulb radius, then joined with
		// the visible tag placed relative to the position.
		Rectangle border = new Rectangle(position, getBulkCenter()).inflate(BULK_R, BULK_R);
		if(tag!=null && tag.isVisible())
			border = border.union(tag.getBoundingRect(context).move(position));
		return border;
	}

	@Override
	public void draw(DrawContext context, DiagramBoxView view, Hashtable<IntPoint, Integer> junctions, HashSet<Connector> buses)
	{
		Point center = getBulkCenter();

		// The label's pin point counts once toward the junction at that rounded position.
		CollectionUtils.increment(junctions, position.round());
		
		configure(context, view, "pin");
		context.getGraphics().draw(new Line(position, getSecondPoint(1 * D_SNAP)).toAwt());
		
		configure(context, view, "part");
		if(externalPort)
			context.getGraphics().fill(new Rectangle(center, center).inflate(BULK_R, BULK_R).toAwt());
		else
			context.getGraphics().draw(new Circle(center, BULK_R).toAwt());
		
		if(tag!=null)
			tag.draw(context, position);
	}

	private Point getBulkCenter()
	{
		// The center lies 125 units out, so a bulb of radius 25 touches the 100-unit pin line
		// exactly.
		return getSecondPoint(1.25 * D_SNAP);
	}

	@Override
	public Tag[] getVisibleTags()
	{
		return tag!=null && tag.isVisible() ? new Tag[] {tag} : new Tag[0];
	}

	@Override
	public Point getPosition()
	{
		return position;
	}
}
