package net.ralvazo.jdc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.ralvazo.jdc.cmdl.JdcCommandLineProcessor;
import net.ralvazo.jdc.cmdl.JdcShowHtml;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * View PDF and View HTML of a WYSIWYG document, and the command-line tools that write a
 * file's PDF or HTML and open it. The viewers that the settings name are a script that
 * records what it is handed.
 */
public class ViewOutputTest {
	private static File dir, viewed;

	@BeforeClass
	public static void viewers() throws Exception {
		dir = Files.createTempDirectory(TestModels.get().toPath(), "view").toFile();
		viewed = new File(dir, "viewed.txt");
		File viewer = new File(dir, "viewer");
		TestModels.write(viewer, "#!/bin/sh\necho \"$1\" >> '" + viewed + "'\n");
		viewer.setExecutable(true);
		Files.write(new File(TestModels.get(), "registry.reg").toPath(), ("\n[HKEY_CURRENT_USER\\Software\\DYN\\dynshell\\Settings\\Run]\nPDFViewer="
				+ viewer + "\nHTMLViewer=" + viewer + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	@Test(timeout = 60000)
	public void viewPdfAndHtmlOfWysiwygDocumentation() throws Exception {
		File file = new File(dir, "pipe.prb");
		TestModels.write(file, "*: Pipe\r\n::: A pipe between two tanks.\r\n*SYSTEM;\r\nL = 3; :: length\r\n");
		JdcEditor editor = new JdcEditor();
		// imports the ':::' documentation into the file, as the WYSIWYG mode does
		editor.setDocument(file, true, true);
		assertTrue(JdcEditor.hasNewDocumentation(file));

		editor.viewPdf();
		assertTrue(pdfText(new File(nextViewed())).contains("Apipebetweentwotanks."));

		editor.viewHtml();
		String url = nextViewed();
		assertTrue(url, url.startsWith("file://"));
		assertTrue(read(new File(url.substring("file://".length()))).contains("A pipe between two tanks."));
	}

	@Test(timeout = 60000)
	public void commandLineWritesPdfAndHtmlAndShowsTheHtml() throws Exception {
		File file = new File(dir, "tank.prb");
		TestModels.write(file, "*: Tank\r\n::: A tank that fills.\r\n*SYSTEM;\r\nV = 2; :: volume\r\n");

		new JdcCommandLineProcessor(new String[] {file.getPath(), "-mode", "pdf"}).run();
		String text = pdfText(new File(dir, "tank.pdf"));
		assertTrue(text, text.contains("Atankthatfills.") && text.contains("Example:TANK"));

		new JdcCommandLineProcessor(new String[] {file.getPath(), "-mode", "html"}).run();
		File zip = new File(dir, "tank.prb.html.zip");
		try (ZipFile z = new ZipFile(zip)) {
			String index = new String(z.getInputStream(z.getEntry("index.html")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(index, index.contains("A tank that fills.") && index.contains("href=\"problem.css\""));
			assertTrue(z.getEntry("problem.css") != null && z.getEntry("style.css") != null);
		}

		JdcShowHtml.main(new String[] {zip.getPath()});
		String url = nextViewed();
		assertTrue(read(new File(url.substring("file://".length()))).contains("A tank that fills."));
	}

	/** An old ':::FIG' line takes the SVG figure beside the file, whose text gives no font size. */
	@Test(timeout = 60000)
	public void commandLineTakesTheSvgFigure() throws Exception {
		File file = new File(dir, "fan.prb");
		TestModels.write(file, "*: Fan\r\n::: A fan.\r\n:::FIG{The fan}\r\n*SYSTEM;\r\nR 1-0, 10;\r\n");
		TestModels.write(new File(dir, "fan.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120pt\" height=\"60pt\""
				+ " viewBox=\"0 0 120 60\"><g><text x=\"20\" y=\"30\" font-family=\"Serif\">Blade</text></g></svg>");
		new JdcCommandLineProcessor(new String[] {file.getPath(), "-mode", "pdf"}).run();
		String text = pdfText(new File(dir, "fan.pdf"));
		assertTrue(text, text.contains("Thefan") && text.contains("Blade"));
	}

	/** An old ':::DIAGRAM' line takes the diagram beside the file, with the tags of its elements. */
	@Test(timeout = 60000)
	public void commandLineDrawsTheDiagramTags() throws Exception {
		File file = new File(dir, "lever.prb");
		TestModels.write(file, "*: Lever\r\n::: A lever.\r\n:::DIAGRAM{The lever}\r\n*SYSTEM;\r\nR 1-0, 10;\r\n");
		TestModels.write(new File(dir, "lever.dia"), "connector 0 0 1000 0\nlabel 1000 0 1 \"Pivot\" 1 0 -200\n"
				+ "vectorentry 0 0 0 500 \"Force\" 1 50 100\n");
		new JdcCommandLineProcessor(new String[] {file.getPath(), "-mode", "pdf"}).run();
		String text = pdfText(new File(dir, "lever.pdf"));
		assertTrue(text, text.contains("Pivot") && text.contains("Force"));
	}

	/** An SVG figure without a viewBox counts its user units as points. */
	@Test(timeout = 60000)
	public void commandLineTakesAnSvgFigureWithoutViewBox() throws Exception {
		File file = new File(dir, "fin.prb");
		TestModels.write(file, "*: Fin\r\n::: A fin.\r\n:::FIG{The fin}\r\n*SYSTEM;\r\nR 1-0, 10;\r\n");
		TestModels.write(new File(dir, "fin.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120pt\" height=\"60pt\">"
				+ "<g><text x=\"20\" y=\"30\" font-family=\"Serif\">Edge</text></g></svg>");
		new JdcCommandLineProcessor(new String[] {file.getPath(), "-mode", "pdf"}).run();
		String text = pdfText(new File(dir, "fin.pdf"));
		assertTrue(text, text.contains("Thefin") && text.contains("Edge"));
	}

	/** A parameter comment that opens with displayed math keeps its text in the parameter table. */
	@Test(timeout = 60000)
	public void commandLineKeepsParameterCommentAfterDisplayedMath() throws Exception {
		File file = new File(dir, "vent.prb");
		TestModels.write(file, "*: Vent\r\n::: A vent.\r\n:::PARA\r\n*SYSTEM;\r\nU = 24; :: $$U_0$$ supply voltage\r\nR 1-0, U;\r\n");
		new JdcCommandLineProcessor(new String[] {file.getPath(), "-mode", "pdf"}).run();
		String text = pdfText(new File(dir, "vent.pdf"));
		assertTrue(text, text.contains("supplyvoltage"));
	}

	@Test(timeout = 60000)
	public void showHtmlRefusesEntriesOutsideItsFolder() throws Exception {
		File zip = new File(dir, "evil.html.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("../escaped.html"));
			out.write("x".getBytes(StandardCharsets.UTF_8));
		}
		try {
			new JdcShowHtml(zip).run();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid entry name ../escaped.html"));
		}
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "dyn/jdc/html/escaped.html").exists());
	}

	/** The page's text without its white space: the PDF writer spaces words by position. */
	private static String pdfText(File pdf) throws IOException {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(document).replaceAll("\\s", "");
		}
	}

	/** Waits for the viewer to be handed the next file and gives its argument. */
	private static String nextViewed() throws Exception {
		while (!viewed.isFile() || !read(viewed).endsWith("\n"))
			Thread.sleep(100);
		String line = read(viewed).trim();
		viewed.delete();
		return line;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
