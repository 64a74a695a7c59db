/*
 * Token for an opening brace that prints as "{" and equals any other BeginGroupToken.
 */
package org.jallerex.richDoc.io.imPort.latex;

public class BeginGroupToken implements Token {

	public BeginGroupToken() {
	}

	@Override
	public String toString() {
		return "{";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BeginGroupToken;
	}
}
