package org.jallerex.richDoc.io.export.latex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.jallerex.pdfReader.PdfReader;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DrawingExportTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A drawing of a filled triangle, viewed as the LaTeX exporter views it.
	 */
	private DrawingView drawingView() throws Exception {
		Document doc = Document.fromMarkup("<document><section><drawing><shape closed=\"true\"><start x=\"0\" y=\"0\"/>"
				+ "<lineTo x=\"40\" y=\"0\"/><lineTo x=\"40\" y=\"20\"/></shape></drawing></section></document>");
		Drawing drawing = doc.getRootSection().getFirstGrandchildOfType(Drawing.class);
		return (DrawingView) ContentElement.locateView(drawing,
				doc.createView(RichView.getDefaultStyleChain().createStyles(RichView.StyleCategory.PRINT.getName())));
	}

	@Test
	public void writesEpsThatGhostscriptRenders() throws Exception {
		File file = folder.newFile("figure.eps");
		try (PrintWriter writer = new PrintWriter(file)) {
			new DrawingToEps(writer, drawingView()).export();
		}
		assertTrue(Files.readString(file.toPath()).startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
		assumeTrue(new File("/usr/bin/gs").exists());
		Process gs = new ProcessBuilder("gs", "-q", "-dBATCH", "-dNOPAUSE", "-dSAFER", "-sDEVICE=nullpage", file.getPath()).redirectErrorStream(true).start();
		String output = new String(gs.getInputStream().readAllBytes());
		assertEquals(output, 0, gs.waitFor());
		assertEquals("", output);
	}

	@Test
	public void writesDrawingAsOnePdfPage() throws Exception {
		File file = folder.newFile("figure.pdf");
		new DrawingToPdf(file, drawingView()).export();
		PdfReader reader = new PdfReader(file);
		assertEquals(1, reader.getPageIndexes().length);
		reader.close();
	}
}
