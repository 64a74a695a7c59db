package org.jallerex.utils.lang;

/**
 * Parameterisable invokable by argument, with return value V.
 * 
 * 
 */
public interface RunnableArgValue<V, T> {
	/**
	 * Run the given invokable with argument t.
	 */
	public V run(T t);
}
