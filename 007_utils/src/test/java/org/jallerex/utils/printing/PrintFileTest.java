/*
 * Prints a two-page Book through FilePrinterJob into a zip, adds the page map, and reads the file
 * back through FilePlaybackPageable. It checks the page count, the title, the page formats and the
 * drawn pixels of page 2, and a preview frame on the same file must list both pages. A second test
 * records drawing through BinaryFileGraphics into deflated bytes and replays the parsed actions
 * onto an image, with no zip around them.
 */
package org.jallerex.utils.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;

import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pages printed to a file by FilePrinterJob and played back onto an image.
 */
public class PrintFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static BufferedImage image(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/**
	 * Searches a container tree depth-first for the first JComboBox, and gives null if there is
	 * none.
	 */
	private static JComboBox<?> findCombo(Container container) {
		for (Component c : container.getComponents()) {
			JComboBox<?> combo = c instanceof JComboBox ? (JComboBox<?>) c : c instanceof Container ? findCombo((Container) c) : null;
			if (combo != null) return combo;
		}
		return null;
	}

	/**
	 * Page 2 is blue where page 1 is red.
	 */
	private static final Printable PAINTER = (graphics, format, index) -> {
		Graphics2D g = (Graphics2D) graphics;
		g.translate(10, 10);
		g.setColor(index == 0 ? Color.RED : Color.BLUE);
		Shape clip = g.getClip();
		g.clip(new Rectangle(0, 0, 20, 20));
		g.fill(new Rectangle(0, 0, 40, 40));
		g.setClip(clip);
		g.setStroke(new BasicStroke(3));
		g.draw(new Line2D.Double(0, 30, 40, 30));
		g.drawImage(image(5, 5, Color.GREEN), 30, 0, null);
		return Printable.PAGE_EXISTS;
	};

	@Test
	public void printedPagesPlayBackWithTheirFormats() throws Exception {
		PageFormat landscape = new PageFormat();
		landscape.setOrientation(PageFormat.LANDSCAPE);
		Book book = new Book();
		book.append(PAINTER, new PageFormat());
		book.append(PAINTER, landscape);
		File file = new File(folder.getRoot(), "book.kprn.zip");
		ZipOutputStreamFactory factory = new ZipOutputStreamFactory(file);
		FilePrinterJob job = new FilePrinterJob(null, factory, 0, "p", "Title");
		job.setPageable(book);
		job.print();
		factory.close();
		assertEquals(2, job.getPage());
		// The page map is written into the finished zip as pageMap.xml, which is checked below.
		new ElementPageMap().write(file);

		FilePlaybackPageable pages = new FilePlaybackPageable(file);
		assertEquals(2, pages.getNumberOfPages());
		assertEquals("Title", pages.getTitle(Locale.ENGLISH));
		assertNotNull(new ZipFile(file).getEntry("pageMap.xml"));
		PageFormat first = pages.getPageFormat(0);
		PageFormat second = pages.getPageFormat(1);
		assertEquals(PageFormat.PORTRAIT, first.getOrientation());
		assertEquals(PageFormat.LANDSCAPE, second.getOrientation());

		BufferedImage page = new BufferedImage(60, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		pages.getPrintable(1).print(g, second, 1);
		g.dispose();
		// With the (10, 10) offset the clipped fill covers 10 to 30 on both axes, so (25, 25) is
		// blue and (35, 35) stays black. The line runs along y 40 from x 10 to 50, so (45, 40) is
		// blue. The image covers 40 to 45 by 10 to 15, so (42, 12) is green.
		assertEquals(Color.BLUE.getRGB(), page.getRGB(25, 25));
		// outside the clip
		assertEquals(Color.BLACK.getRGB(), page.getRGB(35, 35));
		assertEquals(Color.BLUE.getRGB(), page.getRGB(45, 40));
		assertEquals(Color.GREEN.getRGB(), page.getRGB(42, 12));

		// The preview's page list counts the pages of the file it loaded.
		PrintPreviewFrame preview = new PrintPreviewFrame(file);
		assertEquals(2, findCombo(preview.getContentPane()).getItemCount());
		preview.dispose();
	}

	@Test
	public void metafileDataPlaysBackWithoutArchive() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DeflaterOutputStream stream = new DeflaterOutputStream(bytes);
		BinaryFileGraphics bg = new BinaryFileGraphics(stream, null, null, null, BinaryFileGraphics.ZERO_FORMAT)
				.setCalculateBB(true);
		bg.setColor(Color.RED);
		bg.fill(new Rectangle(2, 3, 4, 5));
		// setCalculateBB(true) makes the graphics track a bounding box, which here is the filled
		// rectangle itself.
		assertEquals(new java.awt.geom.Rectangle2D.Double(2, 3, 4, 5), bg.getBoundingBox().toAwt());
		bg.dispose();
		// Closing the DeflaterOutputStream writes out the last compressed data, so the byte array
		// is complete before parsing.
		stream.close();

		BinaryFilePlaybackParser parser = new BinaryFilePlaybackParser(new ByteArrayInputStream(bytes.toByteArray()));
		BufferedImage page = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		PlaybackContext context = new PlaybackContext(page.createGraphics());
		for (PlaybackAction action : parser.getActionQueue())
			action.apply(context);
		// The fill covers x 2 to 5 and y 3 to 7, so (3, 4) is red and (7, 4) stays black.
		assertEquals(Color.RED.getRGB(), page.getRGB(3, 4));
		assertEquals(Color.BLACK.getRGB(), page.getRGB(7, 4));
	}
}
