/*
 * Maps a node object to a value, both untyped.
 */
package org.jallerex.utils.lang;

public interface ValueProvider
{
	public Object getValue(Object node);
}
