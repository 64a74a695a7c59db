/*
 * Describes one symbol pin as a line from an active point to a passive point, with a name and
 * signal types parsed from text tokens. load reads the coordinates from tokens 1–4, the name from
 * token 5 and the signal information from the remaining tokens. draw mirrors, rotates and
 * translates the line, and move shifts both ends by the same offset.
 */
package net.ralvazo.jdc.port.symbol;

import java.awt.Graphics2D;
import java.util.ArrayList;

import net.ralvazo.jdc.port.diagram.Selectable;

import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

public class SymbolPin {
	private Point activePoint;
	private Point passivePoint;
	private String name;
	private String[] signalTypes;
	private String[] signalNames;

	public String getName() {
		return name;
	}

	/**
	 * Six tokens give one generic type; seven give one type, with "unspecified" mapped to generic.
	 * More than seven are read as name=type pairs, and malformed ones are skipped; if none remain,
	 * a generic signal named X is used. signalNames is only set in that last case. For example,
	 * the pairs "a=bit" and "b=unspecified" give names [a, b] and types [bit, generic].
	 */
	public static SymbolPin load(String[] tokens) {
		SymbolPin pin = new SymbolPin();
		if (tokens.length < 6)
			throw new RuntimeException();
		pin.activePoint = Selectable.parsePoint(tokens, 1);
		pin.passivePoint = Selectable.parsePoint(tokens, 3);
		pin.name = tokens[5];
		ArrayList<String> types = new ArrayList<String>();
		if (tokens.length == 6) { // signal type isn't specified for pin: assume generic signals
			types.add("generic");
		} else if (tokens.length == 7) {
			String type = tokens[6];
			if (type.equals("unspecified")) {
				type = "generic";
			}
			types.add(type);
		} else {
			ArrayList<String> names = new ArrayList<String>();
			for (int i = 6; i < tokens.length; i++) {
				String[] t = tokens[i].split("=");
				if (t.length == 2) {
					String type = t[1];
					if (type.equals("unspecified")) {
						type = "generic";
					}
					types.add(type);
					names.add(t[0]);
				}
			}
			if (types.isEmpty()) {
				types.add("generic");
				names.add("X");
			}
			pin.signalNames = names.toArray(new String[names.size()]);
		}
		pin.signalTypes = types.toArray(new String[types.size()]);
		return pin;
	}

	public void draw(Graphics2D g, Point position, int rotation, boolean mirrored) {
		Line line = new Line(activePoint, passivePoint);
		// The mirror flips x about the origin before rotation, which turns the line by quarter
		// turns about the origin.
		if (mirrored)
			line = line.scale(new Size(-1, 1));
		if (rotation != 0)
			line = line.rotate(Point.ZERO, Math.PI / 2 * rotation);
		line = line.move(position);			
		g.draw(line.toAwt());
	}

	public Point getActivePoint() {
		return activePoint;
	}

	public Point getPassivePoint() {
		return passivePoint;
	}

	/**
	 * True only when at least two valid name=type pairs were parsed.
	 */
	public boolean isVector() {
		return signalTypes.length > 1;
	}

	public String[] getSignalTypes() {
		return signalTypes;
	}

	public String[] getSignalNames() {
		return signalNames;
	}
	
	public void move(Point offset) {
		activePoint = activePoint.plus(offset);
		passivePoint = passivePoint.plus(offset);
	}
}
