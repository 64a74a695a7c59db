package org.jallerex.utils.regex;

/**
 * A recognized piece of input: its type and the whole matched text.
 */
public class Token {
	private TokenType type;
	private String value;

	public Token(TokenType type, String value) {
		this.type = type;
		this.value = value;
	}

	public TokenType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public boolean isIgnorable() {
		return type.isIgnorable();
	}

	@Override
	public String toString() {
		return type + " '" + value + "'";
	}
}
