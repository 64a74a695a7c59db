/*
 * Replaces standard output with an autoflushing PrintStream that wraps it.
 */
package org.jallerex.utils.text;

import java.io.PrintStream;

public class ConsoleManager {
	
	public static void fixConsole() {
		System.setOut(new PrintStream(System.out, true));
	}
}
