package org.jallerex.utils.lang;

/**
 * Unchecked, so it can be thrown without a throws clause.
 */
@SuppressWarnings("serial")
//-- Use for exceptions that pass the message directly to user.
//-- The messages should not display exception, but only message.
public class UserException extends RuntimeException
{
	public UserException(String message) {
		super(message);
	}
}
