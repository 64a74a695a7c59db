package org.jallerex.utils.gui.error;

/**
 * Implemented by classes that can report on their status.
 */
public interface ErrorManageable {
	/**
	 * @return Human-readable message describing the error, or null if there is no error message at this time.
	 */
	String getMessage();

	/**
	 * @return severity of the error, or Severity.NONE if there is no error at this time.
	 */
	Severity getSeverity();
}
