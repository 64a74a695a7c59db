package org.jallerex.pdfWriter;

import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;

/**
 * A jump to a height on a page of the same document. PdfWriter.registerObject sets the destination.
 */
public class PDFGoTo extends PDActionGoTo {

	String page;
	float yPosition;

	public PDFGoTo(String page) {
		this.page = page;
	}

	/**
	 * Measured upward from the page bottom, as PDF does.
	 */
	public void setYPosition(float yPosition) {
		this.yPosition = yPosition;
	}
}
