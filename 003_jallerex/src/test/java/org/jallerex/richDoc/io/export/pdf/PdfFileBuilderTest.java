package org.jallerex.richDoc.io.export.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.jallerex.pdfReader.PdfDictionary;
import org.jallerex.pdfReader.PdfReader;
import org.jallerex.pdfReader.PdfReference;
import org.jallerex.pdfReader.PdfStringConstant;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.printing.ElementPageMap;
import org.jallerex.utils.printing.FilePrinterJob;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfFileBuilderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A print file of two pages, each with text, an ellipse and an image. Page 1 links to the
	 * chapter on page 2, which the outline names too, and page 2 links to a URI.
	 */
	@Test
	public void buildsPdfWithLinksAndOutline() throws Exception {
		File printFile = new File(folder.getRoot(), "doc.kprn.zip");
		final File pdf = new File(folder.getRoot(), "doc.pdf");
		Book book = new Book();
		book.append(new Printable() {
			@Override
			public int print(Graphics g, PageFormat format, int page) {
				g.drawString("Page " + (page + 1), 72, 100);
				((Graphics2D) g).fill(new Ellipse2D.Double(72, 200, 100, 50));
				g.drawImage(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), 72, 300, null);
				return PAGE_EXISTS;
			}
		}, new PageFormat(), 2);
		ZipOutputStreamFactory factory = new ZipOutputStreamFactory(printFile);
		FilePrinterJob job = new FilePrinterJob(null, factory, 0, null, "Test");
		job.setPageable(book);
		job.print();
		factory.close();
		ElementPageMap map = new ElementPageMap();
		ElementPageMap.Domain domain = map.createPrintDomain("doc", 0);
		map.registerLinkTarget(domain, "chapter", 1, 100, "Chapter");
		map.registerTextLinkSource(domain, "chapter", 0, new Rectangle(72, 85, 60, 20));
		map.registerUriSource(domain, "http://localhost/", 1, new Rectangle(72, 85, 60, 20));
		map.setPageCount(2);
		map.write(printFile);

		PdfExporterProfile profile = new PdfExporterProfile(null) {
			@Override
			public File getOutputPath() {
				return pdf;
			}

			@Override
			public <T> T getValue(String name, T def) {
				return def;
			}
		};
		new PdfFileBuilder(profile, printFile, new SectionProxy("chapter", "Chapter", true), new ConsoleProfileLogger()).build();

		PdfReader reader = new PdfReader(pdf);
		int[] pages = reader.getPageIndexes();
		assertEquals(2, pages.length);
		PdfDictionary action = reader.resolveDict(annotation(reader, 0), "/A");
		assertEquals(pages[1], ((PdfReference) reader.resolveArray(action, "/D").getElements()[0]).getIndex());
		action = reader.resolveDict(annotation(reader, 1), "/A");
		assertEquals("http://localhost/", ((PdfStringConstant) reader.resolveValue(action, "/URI")).getValue());
		PdfDictionary entry = reader.resolveDict(reader.resolveDict(reader.getRoot(), "/Outlines"), "/First");
		assertEquals("Chapter", ((PdfStringConstant) reader.resolveValue(entry, "/Title")).getValue());
		reader.close();
		if (new File("/usr/bin/pdftotext").exists()) {
			Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
			String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, p.waitFor());
			assertTrue(text, text.contains("Page 1") && text.contains("Page 2"));
		}
	}

	private static PdfDictionary annotation(PdfReader reader, int page) throws Exception {
		return reader.getObject((PdfReference) reader.resolveArray(reader.getPage(page), "/Annots").getElements()[0]).getInnerDict();
	}
}
