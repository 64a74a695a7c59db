package org.jallerex.utils.regex;

public interface TokenType {

	/**
	 * Sentinel pattern. A type returning it is not compiled but receives chars no other type
	 * matches.
	 */
	public static final String NOT_RECOGNIZED = "#not recogized#";

	String getPattern();
	/** Whether tokens of this type, such as whitespace, are skipped. */
	public boolean isIgnorable();

}
