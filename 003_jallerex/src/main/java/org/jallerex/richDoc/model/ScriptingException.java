package org.jallerex.richDoc.model;

/**
 * An exception raised by scriptable classes.
 * 
 */
@SuppressWarnings("serial")
public class ScriptingException extends RuntimeException {

	/**
	 * Unchecked, so the callers of Scriptable need not catch or declare it.
	 */
	public ScriptingException(String message) {
		super(message);
	}

}
