package org.jallerex.utils.lang;

/**
 * Parameterisable invokable. Same as {@link Runnable}, but with argument.
 * 
 */
public interface RunnableArg<T> {
	/**
	 * Run the given invokable with argument t.
	 */
	public void run(T t);
}
