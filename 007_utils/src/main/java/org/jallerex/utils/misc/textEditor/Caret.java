package org.jallerex.utils.misc.textEditor;

/**
 * An immutable text position: column x in line y, both counted from 0. Carets are equal when
 * both coordinates are.
 */
public class Caret {
	private final int x;
	private final int y;

	public Caret(int x, int y) {
		this.x = x;
		this.y = y;
	}
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	/**
	 * Line first, then column: (5,0) is before (0,1).
	 */
	public boolean isBefore(Caret c) {
		return y < c.y || (y == c.y && x < c.x);
	}
	/** True at the very start of the text. */
	public boolean isFirst() {
		return x == 0 && y == 0;
	}
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Caret && ((Caret) obj).x == x && ((Caret) obj).y == y;
	}
	@Override
	public int hashCode() {
		return y * 31 + x;
	}
}
