/*
 * Declares what every PDF entity supports: writing itself to a stream, remapping object numbers
 * through a translation table, and public cloning.
 */
package org.jallerex.pdfReader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.jallerex.utils.lang.PublicCloneable;

public interface IPdfEntity extends PublicCloneable {

	public void write(OutputStream outStream) throws IOException;

	void translate(Hashtable<Integer, Integer> translationTable);
}
