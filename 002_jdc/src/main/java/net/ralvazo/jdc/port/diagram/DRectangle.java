package net.ralvazo.jdc.port.diagram;

import java.util.HashSet;
import java.util.Hashtable;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.StringUtils;

/**
 * This class represent a rectangle drawn on a diagram
 */
public class DRectangle extends Selectable {

	/**
	 * Style of the rectangle
	 */
	public enum Style {
		solid,
		dashed
	}
	
	/** The rectangle coordinates*/
	private Rectangle bounds;
	/** The rectangle drawing style*/
	private Style style;
		
	public DRectangle(
			Rectangle bounds, Style style) {
		super();
		this.bounds = bounds;
		this.style = style;
	}

	@Override
	public Rectangle getBoundingRect(IMeasureContext context) {
		return bounds;
	}

	@Override
	public void draw( DrawContext context, DiagramBoxView view, Hashtable<IntPoint, Integer> junctions, HashSet<Connector> buses ) {
		// Uses the "rectangle" style key with the dash array {30, 40}. Rectangles never add to
		// junctions or buses.
		configure(context, view, "rectangle", new float [] {30.0f, 40.0f});
		context.getGraphics().draw(bounds.toAwt());
	}

	/*
	 * Build a rectangle from the tokens string array
	 */
	public static DRectangle load( String[] tokens ) {
		// A rectangle line must have exactly six tokens. The corners come from indices 1 and 3,
		// and index 5 is not read. Loaded rectangles are always dashed.
		if( tokens.length != 6 )
			throw new RuntimeException( "bad rectangle " + StringUtils.join( tokens, " " ) );
		
		DRectangle text = new DRectangle( new Rectangle(parsePoint(tokens, 1 ), parsePoint(tokens, 3 )), Style.dashed);
		
		return text;
	}
}
