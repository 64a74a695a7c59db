/*
 * Placeholder for a numbered macro parameter; index 0 prints as #1.
 */
package org.jallerex.richDoc.io.imPort.latex;

public class MacroArgumentToken implements Token {
	private int index;

	public MacroArgumentToken(int index) {
		this.index = index;
	}

	public String toString() {
		return "#" + (index + 1);
	}

	public int getIndex() {
		return index;
	}
}
