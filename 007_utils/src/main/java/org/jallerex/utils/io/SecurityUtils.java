package org.jallerex.utils.io;

/**
 * Checks against the security manager, if any, such as the sandbox of an applet or Web Start.
 */
public class SecurityUtils {

	@SuppressWarnings("removal")
	public static boolean isWritable(String path) {
		try {
			SecurityManager manager = System.getSecurityManager();
			if (manager != null)
				manager.checkWrite(path);
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}
}
