/*
 * Holds a schematic symbol's outline, pin list and drawing primitives, and works out bounding
 * rectangles and pin-label placement for rendering. Its fields are filled through the setters and
 * the public lists, and then the package-private finish shifts everything so the hotspot becomes
 * the origin. draw renders the body and then the pin lines, passing the same position, rotation
 * and mirror flag to every primitive and pin. Pin labels are placed from where each pin sits
 * relative to the border, so setBorder must be called before any border or label method.
 */
package net.ralvazo.jdc.port.symbol;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;

public class Symbol {
	private String name;
	private String shortcut;
	private String ralvazoType;
	private String description;
	private String dimension;
	private Rectangle border;
	public ArrayList<SymbolPin> pins = new ArrayList<SymbolPin>();
	public ArrayList<Primitive> primitives = new ArrayList<Primitive>();

	/**
	 * Reference point that finish moves to the origin; it defaults to the shared Point.ZERO
	 * instance, which finish checks by identity.
	 */
	Point hotspot = Point.ZERO;
	private Library library;
	
	protected Symbol(Library library) {
		this.library = library;
	}

	public Library getLibrary() {
		return library;
	}
	
	public ArrayList<SymbolPin> getPins() {
		return pins;
	}

	public Rectangle getBorder() {
		return border;
	}

	/**
	 * Returns border with pins (i.e. union of border and all pins)
	 */
	public Rectangle getBorderWithPins() {
		// Starts from border, so a symbol with no border set cannot be measured; each pin adds the
		// box spanned by its two end points.
		Rectangle b = border;
		for (SymbolPin p : pins)
			b = b.union(new Rectangle(p.getActivePoint(), p.getPassivePoint()));
		return b;
	}
	
	public Rectangle getBorderWithPinsAndTexts(Graphics2D g) {
		Rectangle b = border;
		for (SymbolPin p : pins) {
			b = b.union(new Rectangle(p.getActivePoint(), p.getPassivePoint())); 
			// Also adds each pin's label box, measured with g's current font, so the result
			// changes with the font set on g.
			b = b.union(getPinTextRectangle(p, g));
		}
		return b;
	}

	private static enum PinPlacement {LEFT, TOP, RIGHT, BOTTOM};
	
	/**
	 * Measures the pin name with g's font and offsets it beside the passive end, leaving a gap of
	 * a quarter line height (height 100 gives a gap of 25). String bounds are relative to the
	 * baseline, so subtracting descent lifts the text above the passive point's height, while the
	 * default case adds ascent to put it below.
	 */
	private Rectangle getPinTextRectangle(SymbolPin p, Graphics2D g) {
		FontMetrics fm = g.getFontMetrics();
		Rectangle r = new Rectangle(fm.getStringBounds(p.getName(), g));
		float gap = fm.getHeight() / 4.0F;
		Point pass = p.getPassivePoint();
		int descent = fm.getDescent();
		int ascent = fm.getAscent();			
		switch (getPinPlacement(p)) {
			case LEFT:
				// LEFT labels end one gap to the left of the passive point, so the label width is
				// subtracted.
				return r.offset(new Point(pass.getX() - r.getWidth() - gap, pass.getY() - descent));
			case RIGHT:
				return r.offset(new Point(pass.getX() + gap, pass.getY() -  descent));
			case TOP:
				return r.offset(new Point(pass.getX() + gap, pass.getY() - descent)); 
			default:
				return r.offset(new Point(pass.getX() + gap, pass.getY() + ascent)); 
		}
	}

	/**
	 * Tests the rounded active point against the border: outside left, right, top or bottom is
	 * chosen in that order. A point on or inside the border counts as TOP only if its y equals the
	 * rounded top; for example, with top 0, an active point (5, 0) gives TOP and (5, 40) gives
	 * BOTTOM.
	 */
	private PinPlacement getPinPlacement(SymbolPin p) {
		IntPoint active = p.getActivePoint().round();
		if (active.getX() < border.getLeft())
			return PinPlacement.LEFT;
		if (active.getX() > border.getRight())
			return PinPlacement.RIGHT;
		if (active.getY() < border.getTop())
			return PinPlacement.TOP;
		if (active.getY() > border.getBottom())
			return PinPlacement.BOTTOM;
		if (active.getY() == Math.round(border.getTop()))
			return PinPlacement.TOP;
		return PinPlacement.BOTTOM;		
	}	

	public String getRalvazoType() {
		return ralvazoType;
	}

	/**
	 * A symbol counts as empty until a name has been set.
	 */
	public boolean isEmpty() {
		return name == null;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setShortcut(String shortcut) {
		this.shortcut = shortcut;
	}

	public void setRalvazoType(String ralvazoType) {
		this.ralvazoType = ralvazoType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public void setBorder(Rectangle border) {
		this.border = border;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name + " [" + ralvazoType + "]";
	}

	public void draw(Graphics2D g, Point position, int rotation, boolean mirrored) {
		drawBody(g, position, rotation, mirrored);
		drawPins(g, position, rotation, mirrored);
	}

	public void drawPins(Graphics2D g, Point position, int rotation, boolean mirrored) {
		for (SymbolPin p : pins)
			p.draw(g, position, rotation, mirrored);
	}

	/**
	 * Takes no position or rotation, so labels are drawn in symbol coordinates under whatever
	 * transform g already has; the baseline is the label box top plus ascent.
	 */
	public void drawPinTexts(Graphics2D g) {
		for (SymbolPin p : pins) {
			Rectangle r = getPinTextRectangle(p, g);
			FontMetrics fm = g.getFontMetrics();
			g.drawString(p.getName(), (float)r.getLeft(), (float)(r.getTop() + fm.getAscent()));
		}
	}

	public void drawBody(Graphics2D g, Point position, int rotation, boolean mirrored) {
		for (Primitive p : primitives)
			p.draw(g, position, rotation, mirrored);
	}

	// Shifts primitives, border and pins so that the hotspot becomes the origin.
	void finish() {
		// Skips the shift when the hotspot was never set; because hotspot itself is not reset, a
		// second call would shift everything again.
		if (hotspot != Point.ZERO) {
			for (Primitive p : primitives)
				p.move(hotspot.neg());
			border = border.move(hotspot.neg());
			for (SymbolPin p : pins)
				p.move(hotspot.neg());
		}
	}

	/**
	 * Returns user friendly name which can be used for on-screen representation.
	 */
	public String getHumanName() {
		// A description made only of whitespace counts as absent, so the name is returned instead.
		return description != null && description.trim().length() > 0 ? description : name;
	}
}
