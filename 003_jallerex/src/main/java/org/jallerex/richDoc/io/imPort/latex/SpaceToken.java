/*
 * Whitespace token flagged breakable or not; toString renders breakable as a blank, unbreakable as
 * a tilde.
 */
package org.jallerex.richDoc.io.imPort.latex;

public class SpaceToken implements Token {

	private boolean breakable;
	
	public SpaceToken(boolean breakable) {
		this.breakable = breakable;
	}
	
	public boolean isBreakable() {
		return breakable;
	}

	@Override
	public String toString() {
		return breakable ? " " : "~";
	}

}
