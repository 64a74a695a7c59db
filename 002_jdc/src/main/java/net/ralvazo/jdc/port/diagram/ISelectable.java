/*
 * Declares what each diagram element supplies: its bounds under a measure context, and drawing
 * that also receives the shared junction-count table and bus set.
 */
package net.ralvazo.jdc.port.diagram;

import java.util.HashSet;
import java.util.Hashtable;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Rectangle;

public interface ISelectable
{
	public Rectangle getBoundingRect(IMeasureContext context);

	public void draw(DrawContext context, DiagramBoxView view,
			Hashtable<IntPoint, Integer> junctions, HashSet<Connector> buses);
}
