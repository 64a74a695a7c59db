package org.jallerex.pdfWriter;

import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Passed as the observer to PDFGraphics2D.drawImage, it has the image drawn without its alpha
 * channel, over white.
 */
public class OpaqueObserver implements ImageObserver {

	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		return false;
	}
}
