/*
 * Maps character codes to glyph names from /Differences: an integer sets the next code, and each
 * following name takes that code and adds one, so [32 /a /b] gives 32→/a and 33→/b.
 */
package org.jallerex.pdfReader;

import java.util.Hashtable;

public class PdfEncoding implements IPdfEncoding {

	public PdfEncoding(IDictionary data) {
		PdfArray array = (PdfArray) data.getDictionary().get("/Differences");
		int base = 0;
		if (array != null)
			for (Object o : array.getElements())
				if (o instanceof Integer)
					base = (Integer) o;
				else
					charToName.put(base++, (String) o);
	}

	private Hashtable<Integer, String> charToName = new Hashtable<Integer, String>();

	public String getNameForChar(char c) {
		return charToName.get((int) c);
	}

}
