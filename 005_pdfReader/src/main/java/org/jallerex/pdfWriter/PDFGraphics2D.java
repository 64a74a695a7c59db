package org.jallerex.pdfWriter;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.jallerex.utils.bitmap.BitmapUtils;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D;

/**
 * Graphics2D of one page, in Java's coordinates: y grows downward from the page's top left. Links
 * are collected here and go to the page with PdfWriter.flushPage.
 */
public class PDFGraphics2D extends PdfBoxGraphics2D {

	private float height;
	List<PDAnnotation> links = new ArrayList<PDAnnotation>();

	PDFGraphics2D(PDDocument document, float width, float height, FontMap fontMap) throws IOException {
		super(document, width, height);
		this.height = height;
		setFontTextDrawer(fontMap);
		// Drawing starts in black, as on a printer's graphics.
		setColor(Color.BLACK);
	}

	/**
	 * The rectangle is given in page coordinates, placed by transform; the link has no border.
	 */
	public void addLink(Rectangle2D.Double rect, AffineTransform transform, PDAction action) {
		Rectangle2D r = transform.createTransformedShape(rect).getBounds2D();
		PDAnnotationLink link = new PDAnnotationLink();
		link.setRectangle(new PDRectangle((float) r.getX(), (float) (height - r.getMaxY()), (float) r.getWidth(), (float) r.getHeight()));
		PDBorderStyleDictionary border = new PDBorderStyleDictionary();
		border.setWidth(0);
		link.setBorderStyle(border);
		link.setAction(action);
		links.add(link);
	}

	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		if (obs instanceof OpaqueObserver) {
			img = BitmapUtils.rgbCopy(BitmapUtils.toBufferedImage(img), Color.WHITE);
		}
		return super.drawImage(img, xform, obs);
	}
}
