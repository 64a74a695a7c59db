package org.jallerex.pdfWriter;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

/**
 * An entry of the document outline (bookmarks), or its root.
 */
public class PDFOutline {

	PDOutlineNode node;

	PDFOutline(PDOutlineNode node) {
		this.node = node;
	}
}
