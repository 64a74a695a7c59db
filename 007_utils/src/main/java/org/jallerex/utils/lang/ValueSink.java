/*
 * Receives a typed value through a single setter callback.
 */
package org.jallerex.utils.lang;

public interface ValueSink<T>
{
	public void setValue(T value);
}
