/*
 * Writes diff lines to standard output, marking each line with a prefix for its change type. It
 * reports that it is not rich output.
 */
package org.jallerex.utils.diff;

public class ConsoleDiffEngineOutput implements DiffEngineOutput {
	public void println(String string,OutputType type) {
		print(string,type);
		System.out.println();
	}
	public void print(String string,OutputType type) {
		if(type == OutputType.ADDED) {
			System.out.print(" > ");
		} else if(type == OutputType.REMOVED) {
			System.out.print(" < ");
		} else if(type == OutputType.UNCHANGED) {
			// An unchanged line gets three spaces, the same width as the markers, so text stays
			// aligned. Any other type value, or null, gets no prefix.
			System.out.print("   ");
		}
			
		System.out.print(string);
	}
	
	public boolean isRich() {
		return false;
	}
}
