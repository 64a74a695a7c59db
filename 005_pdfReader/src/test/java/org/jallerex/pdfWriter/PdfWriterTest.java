package org.jallerex.pdfWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jallerex.pdfReader.PdfDictionary;
import org.jallerex.pdfReader.PdfReader;
import org.jallerex.pdfReader.PdfReference;
import org.jallerex.pdfReader.PdfStringConstant;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfWriterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Two pages made one after the other, as the batch processor makes them, each with text, an
	 * ellipse and a half transparent image; the second links back to the first. The outline holds
	 * an entry without a page, and under it one for the second page.
	 */
	@Test
	public void writesPagesLinksAndOutline() throws Exception {
		File file = folder.newFile("out.pdf");
		try (FileOutputStream stream = new FileOutputStream(file)) {
			PdfWriter writer = new PdfWriter(stream, "PdfWriterTest", new PageFormat(), new FontMap());
			writer.outputHeader();
			for (int i = 0; i < 2; i++) {
				PDFPage page = writer.createPage(595, 842, i);
				PDFGraphics2D g = writer.createGraphics(i);
				g.drawString("Page " + (i + 1), 72, 100);
				g.fill(new Ellipse2D.Double(100, 200, 100, 50));
				BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
				image.setRGB(0, 0, 0x800000ff);
				// The first page's image is drawn opaque, without a soft mask.
				g.drawImage(image, AffineTransform.getScaleInstance(20, 20), i == 0 ? new OpaqueObserver() : null);
				if (i == 1) {
					PDFGoTo goTo = new PDFGoTo(writer.getPage(0).referencePDF());
					goTo.setYPosition(700);
					writer.registerObject(goTo);
					g.addLink(new Rectangle2D.Double(72, 85, 100, 20), new AffineTransform(), goTo);
				}
				writer.flushPage(g, page);
				writer.output();
			}
			PDFOutline fileEntry = writer.createOutline(writer.getOutlineRoot(), "File", null, 0, true);
			writer.createOutline(fileEntry, "Second", writer.getPage(1).referencePDF(), 500, false);
			writer.outputTrailer();
			writer.close();
		}

		PdfReader reader = new PdfReader(file);
		int[] pages = reader.getPageIndexes();
		assertEquals(2, pages.length);
		PdfReference link = (PdfReference) reader.resolveArray(reader.getPage(1), "/Annots").getElements()[0];
		PdfDictionary action = reader.resolveDict(reader.getObject(link).getInnerDict(), "/A");
		assertEquals(pages[0], ((PdfReference) reader.resolveArray(action, "/D").getElements()[0]).getIndex());
		PdfDictionary entry = reader.resolveDict(reader.resolveDict(reader.getRoot(), "/Outlines"), "/First");
		assertEquals("File", ((PdfStringConstant) reader.resolveValue(entry, "/Title")).getValue());
		assertNull(entry.get("/Dest"));
		entry = reader.resolveDict(entry, "/First");
		assertEquals("Second", ((PdfStringConstant) reader.resolveValue(entry, "/Title")).getValue());
		assertEquals(pages[1], ((PdfReference) reader.resolveArray(entry, "/Dest").getElements()[0]).getIndex());
		reader.close();

		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertEquals(1, text.split("/SMask").length - 1);
		if (new File("/usr/bin/pdftotext").exists()) {
			Process p = new ProcessBuilder("pdftotext", file.getPath(), "-").start();
			String extracted = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, p.waitFor());
			assertTrue(extracted, extracted.contains("Page 1") && extracted.contains("Page 2"));
		}
	}
}
