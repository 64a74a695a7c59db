package org.jallerex.utils.lang;

/**
 * Just like java.lang.Cloneable, if you implement this interface, you must be providing a public
 * accessor for the clone() method.
 * 
 * 
 */
public interface PublicCloneable extends Cloneable {
	/**
	 * Public and without a throws clause, so callers can clone through this type without catching
	 * CloneNotSupportedException.
	 */
	Object clone();
}
