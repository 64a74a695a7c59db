/*
 * Represents a straight wire of a diagram, parsed from a "connector" line of the diagram file.
 * Drawing one also counts its rounded end points in the shared junction table, which Diagram.draw
 * then uses to mark joints. The connector is styled as "bus" when Diagram's bus search included
 * it.
 */
package net.ralvazo.jdc.port.diagram;

import java.util.HashSet;
import java.util.Hashtable;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;

public class Connector extends Selectable {
	/** Start position of connector */
	protected Point start;
	/** End position of connector */
	protected Point end;
	/**
	 * Exactly five tokens are required: the keyword, then the start point parsed from index 1 and
	 * the end point from index 3.
	 */
	public static Connector load( String[] tokens ) {
		if( tokens.length != 5 )
			throw new RuntimeException( "bad connector " + StringUtils.join( tokens, " " ) );
		Connector connector = new Connector();
		connector.start = parsePoint(tokens, 1 );
		connector.end = parsePoint(tokens, 3 );
		return connector;
	}
	@Override
	public Rectangle getBoundingRect(IMeasureContext context) {
		return new Rectangle(start, end);
	}
	@Override
	public void draw( DrawContext context, DiagramBoxView view, Hashtable<IntPoint, Integer> junctions, HashSet<Connector> buses ) {
		configure(context, view, buses.contains(this) ? "bus" : "connector" );
		context.getGraphics().draw(new Line(start, end).toAwt());
		// Each end adds one to its point's count, so a point shared by three connector ends
		// reaches 3 and later gets a junction dot.
		CollectionUtils.increment(junctions, start.round());
		CollectionUtils.increment(junctions, end.round());
	}
	public Point getStart() {
		return start;
	}
	public Point getEnd() {
		return end;
	}
}
