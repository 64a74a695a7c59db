/*
 * A URI action for a link; the target is set once, on construction.
 */
package org.jallerex.pdfWriter;

import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;

public class PDFUri extends PDActionURI {

	public PDFUri(String uri) {
		setURI(uri);
	}
}
