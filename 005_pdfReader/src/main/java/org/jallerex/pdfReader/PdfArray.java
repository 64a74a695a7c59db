/*
 * Holds a PDF array's elements as plain Objects. write prints them between brackets, separated by
 * single spaces, and serializes each one through IndirectObject.writeValue. translate renumbers
 * references through the old-to-new index table.
 */
package org.jallerex.pdfReader;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Hashtable;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.StringUtils;

public class PdfArray implements IPdfEntity {

	private Object[] elements;

	public PdfArray(Object[] elements) {
		super();
		this.elements = elements;
	}

	public Object[] getElements() {
		return elements;
	}

	public void setElements(Object[] elements) {
		this.elements = elements;
	}

	@Override
	public String toString() {
		return "[ " + StringUtils.join(elements, " ") + " ]";
	}

	public double[] getDoubles() {
		return ArrayUtils.toDoubleArray(elements);
	}

	public int size() {
		return elements.length;
	}

	public <T> T[] getArray(Class<T> type) {
		// Copies the elements into a new array of the requested type; an element of another type
		// makes toArray throw ArrayStoreException.
		return Arrays.asList(elements).toArray(
				(T[]) Array.newInstance(type, elements.length));
	}

	@Override
	public void write(OutputStream outStream) throws IOException {
		IndirectObject.write(outStream, "[");
		boolean first = true;
		for (Object e : elements) {
			if (first)
				first = false;
			else
				IndirectObject.write(outStream, " ");
			IndirectObject.writeValue(outStream, e);
		}
		IndirectObject.write(outStream, "]");

	}

	@Override
	public void translate(Hashtable<Integer, Integer> translationTable) {
		// Only IPdfEntity elements carry references; numbers, names and other values are left
		// unchanged.
		for (Object e : elements) {
			if (e instanceof IPdfEntity)
				((IPdfEntity) e).translate(translationTable);
		}
	}

	@Override
	public PdfArray clone() {
		try {
			PdfArray clone = (PdfArray) super.clone();
			// The clone gets its own element array from ArrayUtils.deepClone instead of sharing
			// the original's.
			clone.elements = ArrayUtils.deepClone(elements);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}
}
