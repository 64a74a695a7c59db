/*
 * Unchecked exception that carries only a message string.
 */
package org.jallerex.utils.xml;

public class UnexpectedTagException extends RuntimeException{
	public UnexpectedTagException(String message) {
		super(message);
	}
}
