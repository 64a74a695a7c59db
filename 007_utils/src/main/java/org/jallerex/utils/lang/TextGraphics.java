/*
 * Draws characters onto a sparse grid keyed by point and renders it as text. Drawing a different
 * character where one already sits stores the collision mark instead. toString lays the points out
 * into rows, padding each row so every point lands at its column.
 */
package org.jallerex.utils.lang;

import java.util.ArrayList;
import java.util.Hashtable;

import org.jallerex.utils.geom.geom2d.IntPoint;

public class TextGraphics {
	
	private char collision = '*'; 
	
	private Hashtable<IntPoint, Character> area = new Hashtable<IntPoint, Character>();
	
	@Override
	public String toString() {
		ArrayList<StringBuilder>  lines = new ArrayList<StringBuilder>();
		for (IntPoint p : area.keySet()) {
			putToLines(lines, p, area.get(p));
		}
		StringBuilder b = new StringBuilder();
		for (StringBuilder line : lines) {
			b.append(line).append('\n');
		}
		return b.toString();
	}
	
	/**
	 * Coordinates serve as list and column indexes, so they must be zero or more. Rows with no
	 * points render as empty lines.
	 */
	private void putToLines(ArrayList<StringBuilder> lines, IntPoint p, char c) {
		while (lines.size() <= p.getY()) {
			lines.add(new StringBuilder());
		}
		StringBuilder line = lines.get(p.getY());
		if (line.length() <= p.getX()) {
			line.append(StringUtils.createString(' ', p.getX() - line.length() + 1));
		}
		line.setCharAt(p.getX(), c);
	}

	public void draw(int x, int y, char c) {
		draw(new IntPoint(x, y), c);
	}
	
	public Character get(IntPoint p) {
		return area.get(p);
	}
	
	public void draw(IntPoint p, char c) {
		Character old = area.get(p);
		if (old != null && old != c) {
			c = collision;
		}
		area.put(p, c);
	}

}
