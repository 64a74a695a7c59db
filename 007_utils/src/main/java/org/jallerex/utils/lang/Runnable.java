package org.jallerex.utils.lang;

/**
 * A class that can be invoked. Subclasses of this class can be run, which will throw an instance of
 * T potentially. T MUST be a Throwable, and SHOULD be a RuntimeException.
 * 
 * 
 */
public interface Runnable<T extends Throwable> {
	/**
	 * Run the given invokable.
	 */
	public void run() throws T;
}
