/*
 * Unchecked exception for database setup failures; the cause-wrapping constructor supplies a fixed
 * message.
 */
package org.jallerex.utils.db;

public class DbInitException extends RuntimeException {
    public DbInitException(String message) {
		super(message);
	}
    public DbInitException(Throwable throwable) {
		super("Database initialization error" , throwable);
	}
}
