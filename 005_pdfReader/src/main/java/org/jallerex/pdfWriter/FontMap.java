package org.jallerex.pdfWriter;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2DFontTextDrawerDefaultFonts;

/**
 * Maps the fonts drawn on a PDFGraphics2D to the standard Type1 fonts (Times, Helvetica, Courier).
 * Text in other fonts, or with characters those fonts lack, is drawn as outlines.
 */
public class FontMap extends PdfBoxGraphics2DFontTextDrawerDefaultFonts {
}
