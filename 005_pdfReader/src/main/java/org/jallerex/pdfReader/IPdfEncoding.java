/*
 * Declares a lookup from a char to a String name.
 */
package org.jallerex.pdfReader;

public interface IPdfEncoding {

	String getNameForChar(char c);

}
