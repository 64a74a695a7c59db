/*
 * Unchecked exception DbMgr throws for database access failures, optionally wrapping the cause.
 */
package org.jallerex.utils.db;

public class DbMgrException extends RuntimeException {
	public DbMgrException(String message, Exception inner) {
		super(message, inner);
	}
	
	public DbMgrException(String message) {
		super(message);
	}
}
