/*
 * Token for a closing brace; any two instances compare equal.
 */
package org.jallerex.richDoc.io.imPort.latex;

public class EndGroupToken implements Token {

	@Override
	public String toString() {
		return "}";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EndGroupToken;
	}

}
