/*
 * Exposes an element's visible tags and the position they hang from.
 */
package net.ralvazo.jdc.port.diagram;

import org.jallerex.utils.geom.geom2d.Point;

public interface ITaggable
{
	public Tag[] getVisibleTags();
	
	public Point getPosition();
}
