/*
 * Answers two environment questions. isAccessControl checks once whether reading user.home is
 * denied and caches the result. isWindows checks os.name and returns false on any failure.
 */
package org.jallerex.utils.lang;

import java.security.AccessControlException;

public class SystemStatus {

	private static Boolean sandboxed;

	public static boolean isAccessControl() {
		if (sandboxed == null) {
			try {
				System.getProperty("user.home");
				sandboxed = false;
			} catch (AccessControlException e) {
				sandboxed = true;
			}
		}
		return sandboxed;
	}
	
	public static boolean isWindows() {
		try {
			return System.getProperty("os.name").startsWith("Windows");
		} catch (Throwable e) {
			return false;
		}
	}

}
