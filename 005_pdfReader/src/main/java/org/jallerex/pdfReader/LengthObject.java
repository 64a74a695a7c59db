/*
 * Stores one integer and writes it followed by a newline and "endobj", with no object header of
 * its own; translate leaves it unchanged because it holds no object number.
 */
package org.jallerex.pdfReader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public class LengthObject extends Writable {

	private int length;

	public int getLength() {
		return length;
	}

	public LengthObject(int length) {
		this.length = length;
	}

	@Override
	public String toString() {
		return String.valueOf(length);
	}

	@Override
	public void write(OutputStream outStream) throws IOException {
		// For a length of 42 this writes "42\nendobj\n".
		write(outStream, String.valueOf(length) + "\nendobj\n");
	}

	@Override
	public void translate(Hashtable<Integer, Integer> translationTable) {
	}
}
