/*
 * A bus entry drawn as a line with a filled arrowhead at its start and a tag anchored there. load
 * requires exactly nine tokens: start at 1 and 2, end at 3 and 4, and the tag from 5 to 8. That is
 * just enough for Tag.load, so the tag is never null.
 */
package net.ralvazo.jdc.port.diagram;

import java.util.HashSet;
import java.util.Hashtable;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.PolyLine;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;

public class VectorEntry extends Connector
{
	private Tag tag;

	public static Connector load(String[] tokens)
	{
		if(tokens.length!=9)
			throw new RuntimeException("bad vector entry "+StringUtils.join(tokens, " "));
		VectorEntry entry = new VectorEntry();
		entry.start = parsePoint(tokens, 1);
		entry.end = parsePoint(tokens, 3);
		entry.tag = Tag.load(tokens, 5);
		return entry;
	}

	private final static double ArrowAngle = Math.toRadians(20);
	/**
	 * Arrow sides span 20 degrees and are 75 units long, three quarters of D_SNAP.
	 */
	private final static double ArrowLength = 0.75 * D_SNAP;

	@Override
	public void draw(DrawContext context, DiagramBoxView view, Hashtable<IntPoint, Integer> junctions, HashSet<Connector> buses)
	{
		Line line = new Line(start, end);
		configure(context, view, "entry");
		context.getGraphics().draw(line.toAwt());
		// The triangle joins start with two points 75 units away, one along the line angle and one
		// along that angle plus 20 degrees.
		context.getGraphics().fill(new PolyLine(
			start,
			start.plus(new Point(line.angle()).scale(ArrowLength)),
			start.plus(new Point(line.angle()+ArrowAngle).scale(ArrowLength))).toAwt());
		tag.draw(context, start);
		
		// Both endpoints count toward the junction table.
		CollectionUtils.increment(junctions, start.round());
		CollectionUtils.increment(junctions, end.round());
	}
}
