package org.jallerex.utils.lang;

/**
 * Runtime queries that tolerate a security manager.
 */
public class RuntimeUtils {

	/**
	 * Returns null when the property is not set or may not be read.
	 */
	public static String getProperty(String name) {
		try {
			return System.getProperty(name);
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Memory the JVM can still hand out, counting what it has not yet claimed from the system.
	 */
	public static long getFreeMemory() {
		Runtime r = Runtime.getRuntime();
		return r.maxMemory() - r.totalMemory() + r.freeMemory();
	}
}
