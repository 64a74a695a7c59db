package org.jallerex.pdfWriter;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PDFPage extends PDPage {

	private String reference;

	PDFPage(PDRectangle mediaBox, String reference) {
		super(mediaBox);
		this.reference = reference;
	}

	/**
	 * The name under which links and outline entries of the same writer find this page.
	 */
	public String referencePDF() {
		return reference;
	}
}
