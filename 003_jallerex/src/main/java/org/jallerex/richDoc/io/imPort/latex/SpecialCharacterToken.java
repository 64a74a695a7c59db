/*
 * Token for a named special character with optional argument tokens kept by MacroTokenBase;
 * toString prints the name, then any optional tokens joined inside brackets.
 */
package org.jallerex.richDoc.io.imPort.latex;

import org.jallerex.utils.lang.StringUtils;

public class SpecialCharacterToken extends MacroTokenBase {
	
	public SpecialCharacterToken(String name, boolean alt) {
		super(name, alt);
	}
	
	public SpecialCharacterToken(String name) {
		super(name);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(getName());
		if (getOptional() != null)
			b.append("[").append(StringUtils.join(getOptional(), "")).append("]");
		return b.toString();
	}

	/**
	 * Returns false for any other token class and for null.
	 */
	public static boolean isSpecialCharacter(Token token, String name) {
		return token instanceof SpecialCharacterToken && ((SpecialCharacterToken) token).getName().equals(name);
	}
}
