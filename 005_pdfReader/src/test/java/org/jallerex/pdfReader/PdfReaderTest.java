/*
 * Builds small PDF files byte by byte and checks how PdfReader, PdfContentStreamPlayback, PdfImage
 * and ManipulatePdfFile treat them. write numbers the objects and adds the cross-reference table
 * and trailer. paint plays page 0 onto a white 200 x 200 image, which the tests probe by pixel
 * colour or by counting non-white pixels with inked. As the probes show, page point (x, y) lands
 * on pixel (x, 200 - y), so the red line at page y 10 is read on row 190.
 */
package org.jallerex.pdfReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;

import org.jallerex.utils.geom.geom2d.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfReaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The content stream of writePdf, kept so that rewrittenFileKeepsItsObjects can compare it
	 * with the rewritten file; it is set only after writePdf has run.
	 */
	private byte[] content;

	/**
	 * A 200 x 200 page through indirect resources: a red line at y 10, text placed by Tm at y 150
	 * and by Td at y 60, a 2 x 2 image (top row blue, bottom row green) at 100..140 x 150..180 and
	 * an inline gray image at 150..190 x 60..80.
	 */
	private File writePdf() throws IOException {
		// rows of the PNG Sub predictor: tag 1, then each pixel as the difference to its left one
		byte[] image = deflate(1, 0, 0, 255, 0, 0, 0, 1, 0, 255, 0, 0, 0, 0);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(bytes("/GS1 gs 1 0 0 RG 4 w 10 10 m 190 10 l S\nBT /F1 24 Tf 1 0 0 1 20 150 Tm (Hi) Tj ET\n"
				+ "BT /F1 24 Tf 20 60 Td (Hi) Tj ET\nq 40 0 0 30 100 150 cm /Im1 Do Q\n"
				+ "q 40 0 0 20 150 60 cm BI /W 2 /H 1 /CS /G /BPC 8 /F /Fl /DP <</Predictor 11 /Columns 2>> ID "));
		// Tag 1 (Sub), then 64 and a difference of 0, so both pixels are gray 64; pageIsPlayedBack
		// reads them at pixel (170, 130), which is page point (170, 70).
		b.write(deflate(1, 64, 0));
		b.write(bytes("\nEI Q\n"));
		content = b.toByteArray();
		// write numbers these objects 1 to 9 by their position, so every "n 0 R" reference here
		// depends on this order.
		byte[][] objects = { bytes("<</Type /Catalog /Pages 2 0 R>>"),
				bytes("<</Type /Pages /Kids [3 0 R] /Count 1>>"),
				bytes("<</Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Resources 4 0 R /Contents 5 0 R>>"),
				bytes("<</Font <</F1 6 0 R>> /XObject <</Im1 7 0 R>> /ExtGState <</GS1 8 0 R>>>>"),
				stream("", content),
				bytes("<</Type /Font /Subtype /Type1 /BaseFont /Helvetica>>"),
				stream("/Type /XObject /Subtype /Image /Width 2 /Height 2 /ColorSpace /DeviceRGB /BitsPerComponent 8"
						+ " /Filter /FlateDecode /DecodeParms <</Predictor 11 /Colors 3 /Columns 2>>", image),
				bytes("<</Type /ExtGState /SM 0.02>>"),
				bytes("<</Producer (PdfReaderTest)>>") };
		return write("page.pdf", " /Info 9 0 R", objects);
	}

	private File write(String name, String trailer, byte[]... objects) throws IOException {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		pdf.write(bytes("%PDF-1.4\n"));
		ArrayList<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < objects.length; i++) {
			offsets.add(pdf.size());
			pdf.write(bytes((i + 1) + " 0 obj\n"));
			pdf.write(objects[i]);
			pdf.write(bytes("\nendobj\n"));
		}
		int xref = pdf.size();
		// Entry 0 heads the free list, and each entry, like every line written below, is exactly
		// 20 bytes: 10 digits, a space, 5 digits, a space, the type, a space and a newline.
		pdf.write(bytes("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n"));
		for (int offset : offsets)
			pdf.write(bytes(String.format("%010d 00000 n \n", offset)));
		pdf.write(bytes("trailer\n<</Size " + (objects.length + 1) + " /Root 1 0 R" + trailer + ">>\nstartxref\n" + xref + "\n%%EOF\n"));
		File file = folder.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		pdf.writeTo(out);
		out.close();
		return file;
	}

	/**
	 * A 200 x 200 page below an intermediate page-tree node, whose contents are two streams.
	 */
	private File writeNestedPage(String first, String second) throws IOException {
		// Object 2 is the root node and object 3 the intermediate one, whose only kid is page 4;
		// the page's resources are inline, and its contents are the array of streams 5 and 6.
		return write("nested.pdf", "", bytes("<</Type /Catalog /Pages 2 0 R>>"),
				bytes("<</Type /Pages /Kids [3 0 R] /Count 1>>"),
				bytes("<</Type /Pages /Parent 2 0 R /Kids [4 0 R] /Count 1>>"),
				bytes("<</Type /Page /Parent 3 0 R /MediaBox [0 0 200 200] /Resources <</Font <</F1 7 0 R>>>> /Contents [5 0 R 6 0 R]>>"),
				stream("", bytes(first)), stream("", bytes(second)),
				bytes("<</Type /Font /Subtype /Type1 /BaseFont /Helvetica>>"));
	}

	private static byte[] deflate(int... values) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(b);
		// OutputStream.write(int) keeps only the low 8 bits, and DeflaterOutputStream writes the
		// zlib format that FlateDecode expects.
		for (int v : values)
			deflater.write(v);
		deflater.close();
		return b.toByteArray();
	}

	private static byte[] stream(String entries, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Length counts only the data bytes; the newline before endstream is not part of the
		// stream.
		b.write(bytes("<<" + entries + " /Length " + data.length + ">>\nstream\n"));
		b.write(data);
		b.write(bytes("\nendstream"));
		return b.toByteArray();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static BufferedImage paint(File file) throws IOException {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 200);
		PdfReader reader = new PdfReader(file);
		try {
			new PdfContentStreamPlayback(g, reader, reader.getPage(0)).paintPage(new Vector(0, 200), 1);
		} finally {
			reader.close();
		}
		g.dispose();
		return image;
	}

	private static int inked(BufferedImage image, int x0, int y0, int x1, int y1) {
		// Counts the pixels in [x0, x1) x [y0, y1) that are not pure white, which also catches
		// antialiased text whatever its exact colour.
		int count = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (image.getRGB(x, y) != Color.WHITE.getRGB())
					count++;
		return count;
	}

	@Test
	public void pageIsPlayedBack() throws IOException {
		BufferedImage image = paint(writePdf());

		assertEquals(Color.RED, new Color(image.getRGB(100, 190)));
		// Im1 covers page y 150 to 180, which is rows 20 to 50. Its first row, blue, fills the top
		// half (rows 20 to 35), and the green row fills rows 35 to 50.
		assertEquals(Color.BLUE, new Color(image.getRGB(120, 27)));
		assertEquals(Color.GREEN, new Color(image.getRGB(120, 43)));
		assertEquals(new Color(64, 64, 64), new Color(image.getRGB(170, 130)));
		// each "Hi" stands on its baseline, 150 and 60 page units up from the bottom
		assertTrue(inked(image, 15, 26, 60, 51) > 30);
		assertTrue(inked(image, 15, 116, 60, 141) > 30);
		// These bands must stay empty: the strip above everything, the gap between the two texts
		// left of the image, and the gap between the line and the lower text.
		assertEquals(0, inked(image, 0, 0, 200, 20) + inked(image, 0, 60, 90, 110) + inked(image, 0, 145, 200, 185));
	}

	@Test
	public void textIsDrawnInTheFillColour() throws IOException {
		BufferedImage image = paint(writePdf());

		// the page strokes its line red but leaves the fill colour black, so the "Hi" is black
		int black = 0;
		for (int y = 26; y < 51; y++)
			for (int x = 15; x < 60; x++)
				if (image.getRGB(x, y) == Color.BLACK.getRGB())
					black++;
		assertTrue(black > 30);
	}

	@Test
	public void fillAndStrokeOperatorsPaintTheirPath() throws IOException {
		// 'b' closes, fills and strokes its open path, 'B' fills and strokes it as it stands; the green line is drawn alone
		BufferedImage image = paint(writeNestedPage("0 0 1 rg 1 0 0 RG 4 w 20 20 m 90 20 l 90 180 l 20 180 l b",
				"110 20 m 180 20 l 180 180 l 110 180 l B 0 1 0 RG 10 195 m 190 195 l S"));

		// (20, 100) lies only on the segment that 'b' adds to close the path, so red there shows
		// the close, and blue inside shows the fill.
		assertEquals(Color.RED, new Color(image.getRGB(20, 100)));
		assertEquals(Color.BLUE, new Color(image.getRGB(55, 100)));
		assertEquals(Color.RED, new Color(image.getRGB(180, 100)));
		assertEquals(Color.BLUE, new Color(image.getRGB(145, 100)));
	}

	@Test
	public void inlineImageThatCannotBeDecodedLeavesTheRestOfThePage() throws IOException {
		// The DCT data "xyz" cannot be decoded, yet the red line of the second stream must still
		// appear.
		BufferedImage image = paint(writeNestedPage("q 40 0 0 20 150 60 cm BI /W 1 /H 1 /CS /RGB /BPC 8 /F /DCTDecode ID xyz\nEI Q",
				"1 0 0 RG 4 w 10 10 m 190 10 l S"));

		assertEquals(Color.RED, new Color(image.getRGB(100, 190)));
	}

	@Test
	public void lineWidthIsScaledByALaterTransform() throws IOException {
		// 4 units set before a tenfold 'cm' give a line 40 pixels wide, rows 80 to 120 around y 100
		BufferedImage image = paint(writeNestedPage("1 0 0 RG 4 w 10 0 0 10 0 0 cm 1 10 m 19 10 l S", ""));

		// Both rows lie inside the 40-pixel band, 15 pixels above and below its centre row 100.
		assertEquals(Color.RED, new Color(image.getRGB(100, 85)));
		assertEquals(Color.RED, new Color(image.getRGB(100, 115)));
	}

	@Test
	public void type3TextIsDrawnGlyphAfterGlyphAtTheFontSize() throws IOException {
		// 'a' is an 800 unit square in a glyph space of 1000 units: 16 pixels at size 20, advancing by 20
		BufferedImage image = paint(write("type3.pdf", "", bytes("<</Type /Catalog /Pages 2 0 R>>"),
				bytes("<</Type /Pages /Kids [3 0 R] /Count 1>>"),
				bytes("<</Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Resources <</Font <</T3 5 0 R>>>> /Contents 4 0 R>>"),
				stream("", bytes("BT /T3 20 Tf 20 100 Td (aa) Tj ET")),
				bytes("<</Type /Font /Subtype /Type3 /FontBBox [0 0 800 800] /FontMatrix [0.001 0 0 0.001 0 0] /CharProcs <</a 6 0 R>>"
						+ " /Encoding <</Type /Encoding /Differences [97 /a]>> /FirstChar 97 /LastChar 97 /Widths [1000]>>"),
				stream("", bytes("1000 0 0 0 800 800 d1 0 0 800 800 re f"))));

		// An exact count means the squares fall on whole pixels. The first spans x 20 to 36 and
		// rows 84 to 100 (page y 100 to 116), and the second starts 1000 x 0.001 x 20 = 20 units
		// further on.
		assertEquals(2 * 16 * 16, inked(image, 0, 0, 200, 200));
		assertEquals(16 * 16, inked(image, 20, 84, 36, 100));
		assertEquals(16 * 16, inked(image, 40, 84, 56, 100));
	}

	@Test
	public void rewrittenFileKeepsItsObjects() throws IOException {
		File in = writePdf();
		File out = new File(folder.getRoot(), "out/rewritten.pdf");
		new ManipulatePdfFile().setInFile(in).setOutFile(out).run();

		PdfReader reader = new PdfReader(out);
		try {
			// The rewritten page must yield the very bytes of the original content stream.
			assertArrayEquals(content, reader.getPageContent(0));
			PdfDictionary info = reader.resolveDict(reader.getTrailer(), "/Info");
			assertEquals("PdfReaderTest", ((PdfStringConstant) info.get("/Producer")).getValue());
		} finally {
			reader.close();
		}
		// Both files must render alike pixel for pixel; getRGB with a scan size of 200 returns the
		// whole image as one array.
		assertArrayEquals(paint(in).getRGB(0, 0, 200, 200, null, 0, 200), paint(out).getRGB(0, 0, 200, 200, null, 0, 200));
	}

	@Test
	public void pageBelowAnInnerNodeIsPlayedFromAllItsStreams() throws IOException {
		BufferedImage image = paint(writeNestedPage("1 0 0 RG 4 w 10 10 m 190 10 l S", "0 0 1 RG 4 w 10 190 m 190 190 l S"));

		// Each stream draws one line, red at page y 10 and blue at page y 190, so seeing both rows
		// shows that both streams were played.
		assertEquals(Color.RED, new Color(image.getRGB(100, 190)));
		assertEquals(Color.BLUE, new Color(image.getRGB(100, 10)));
	}

	@Test
	public void escapedAndHexStringsAreShown() throws IOException {
		// a lone backslash written escaped on the baseline y 150, then "Hi" in hex on y 60
		BufferedImage image = paint(writeNestedPage("BT /F1 24 Tf 20 150 Td (\\\\) Tj ET", "BT /F1 24 Tf 20 60 Td <4869> Tj ET"));

		// The Java literal holds two backslashes, which PDF reads as one escaped backslash. That
		// gives one narrow glyph, with nothing to the right of x 35.
		assertTrue(inked(image, 15, 26, 35, 51) > 5);
		assertEquals(0, inked(image, 35, 26, 200, 51));
		assertTrue(inked(image, 15, 116, 60, 141) > 30);
	}

	@Test
	public void octalEscapesAreShownAsTheirCharacters() throws IOException {
		// "(a)" written with octal escapes for its parentheses, as pdflatex writes them
		BufferedImage image = paint(writeNestedPage("BT /F1 24 Tf 20 60 Td (\\050a\\051) Tj ET", ""));

		assertTrue(inked(image, 15, 116, 60, 141) > 10);
		// Drawn as separate characters, the escape digits would run past x 60.
		assertEquals(0, inked(image, 60, 116, 200, 141));
	}

	@Test
	public void numbersWithAPlusSignAreRead() throws IOException {
		BufferedImage image = paint(writeNestedPage("1 0 0 RG +4 w 10 10 m +190 10 l S", ""));

		// +4 and +190 must be read as 4 and 190, which gives the same red line on row 190 as the
		// other tests.
		assertEquals(Color.RED, new Color(image.getRGB(100, 190)));
	}

	@Test
	public void curvesWithAControlPointOnAnEndKeepItThere() throws IOException {
		// 'v' takes the current point as its first control point, 'y' its end point as its second
		PdfContentStreamPlayback playback = new PdfContentStreamPlayback(
				new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(), bytes("20 20 m 20 180 180 180 v 180 20 20 20 y"));
		// The playback is built from raw content bytes with no reader, on a 1 x 1 image that
		// serves only as a Graphics2D. Origin zero and scale 1 leave the path in page units, as
		// the expected path uses.
		playback.paintPage(Vector.ZERO, 1);
		GeneralPath expected = new GeneralPath();
		expected.moveTo(20, 20);
		expected.curveTo(20, 20, 20, 180, 180, 180);
		expected.curveTo(180, 20, 20, 20, 20, 20);
		assertEquals(segments(expected), segments(playback.getPath()));
	}

	private static String segments(GeneralPath path) {
		StringBuilder b = new StringBuilder();
		for (PathIterator i = path.getPathIterator(null); !i.isDone(); i.next()) {
			float[] coords = new float[6];
			b.append(i.currentSegment(coords)).append(Arrays.toString(coords));
		}
		return b.toString();
	}

	@Test
	public void imageRowsUndoTheFilterThatTheirTagNames() {
		// 2 x 3 RGB rows: Sub gives blue, then Up gives green and Paeth red
		Hashtable<String, Object> dictionary = new Hashtable<String, Object>();
		dictionary.put("/W", 2);
		dictionary.put("/H", 3);
		dictionary.put("/CS", "/RGB");
		dictionary.put("/BPC", 8);
		PdfDictionary predictor = new PdfDictionary();
		predictor.put("/Predictor", 15);
		dictionary.put("/DP", predictor);
		// Each row is a tag and six bytes. Up adds the row above: blue (0, 0, 255) plus the bytes
		// (0, 255, 1) wraps to green (0, 255, 0). Paeth's first pixel has nothing to its left, so
		// it adds the byte above: (0+255, 255+1, 0) mod 256 gives red.
		byte[] data = { 1, 0, 0, -1, 0, 0, 0, 2, 0, -1, 1, 0, -1, 1, 4, -1, 1, 0, 0, 0, 0 };
		BufferedImage image = new PdfImage(null, dictionary, data).createImage();

		assertEquals(Color.BLUE, new Color(image.getRGB(1, 0)));
		assertEquals(Color.GREEN, new Color(image.getRGB(0, 1)));
		assertEquals(Color.GREEN, new Color(image.getRGB(1, 1)));
		assertEquals(Color.RED, new Color(image.getRGB(0, 2)));
		assertEquals(Color.RED, new Color(image.getRGB(1, 2)));
	}

	@Test
	public void imageRowsWithoutAPredictorHaveNoTags() throws IOException {
		// 2 x 1 inline images that name no predictor: RGB red and blue, CMYK cyan and black, gray white and black
		BufferedImage image = paint(writeNestedPage("q 40 0 0 20 20 20 cm BI /W 2 /H 1 /CS /RGB /BPC 8 ID \u00ff\0\0\0\0\u00ff\nEI Q",
				"q 40 0 0 20 20 80 cm BI /W 2 /H 1 /CS /CMYK /BPC 8 ID \u00ff\0\0\0\0\0\0\u00ff\nEI Q"
						+ " q 40 0 0 20 20 140 cm BI /W 2 /H 1 /CS /G /BPC 8 ID \u00ff\0\nEI Q"));

		// Six bytes fill a 2 x 1 RGB image exactly, so a tag byte would shift every colour. Each
		// image spans 40 units, so x 30 reads the left pixel and x 50 the right; the RGB image at
		// page y 20 to 40 lies on rows 160 to 180.
		assertEquals(Color.RED, new Color(image.getRGB(30, 170)));
		assertEquals(Color.BLUE, new Color(image.getRGB(50, 170)));
		assertEquals(Color.CYAN, new Color(image.getRGB(30, 110)));
		assertEquals(Color.BLACK, new Color(image.getRGB(50, 110)));
		assertEquals(Color.WHITE, new Color(image.getRGB(30, 50)));
		assertEquals(Color.BLACK, new Color(image.getRGB(50, 50)));
	}
}
