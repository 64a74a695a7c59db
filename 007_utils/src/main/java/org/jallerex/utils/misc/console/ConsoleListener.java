/*
 * Callback for text added to the console display, plus an error flag.
 */
package org.jallerex.utils.misc.console;

public interface ConsoleListener {

	public void messageAdded(String text, boolean error);
	
}
