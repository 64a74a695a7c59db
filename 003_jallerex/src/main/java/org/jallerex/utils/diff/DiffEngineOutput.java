/*
 * Receives diff text tagged with its OutputType; isRich turns on word-level markup lines.
 */
package org.jallerex.utils.diff;

public interface DiffEngineOutput {
	void print(String line, OutputType type);

	void println(String line, OutputType type);

	boolean isRich();
}
