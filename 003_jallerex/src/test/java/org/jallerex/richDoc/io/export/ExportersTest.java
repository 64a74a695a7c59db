package org.jallerex.richDoc.io.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jallerex.pdfReader.PdfReader;
import org.jallerex.richDoc.ComponentSearch;
import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.export.html.HtmlExporter;
import org.jallerex.richDoc.io.export.latex.LatexExporter;
import org.jallerex.richDoc.io.export.movie.MovieExporter;
import org.jallerex.richDoc.io.export.pdf.PdfExporter;
import org.jallerex.richDoc.io.export.richdoc.RichdocExporter;
import org.jallerex.richDoc.io.export.scorm.ScormExporter;
import org.jallerex.richDoc.io.imPort.latex.LatexBooks;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.BASE64;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfilePanel;
import org.jallerex.utils.profile.ProfileTemplate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Export of an imported book, each exporter run the way BookManager.exportTo runs it, on a
 * profile of its template's defaults; the output lands beside the book.
 */
public class ExportersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File export(Class<? extends ExporterBase> clazz, File book, String... fieldsAndValues) throws Exception {
		ProfileTemplate template = ProfileTemplate.getTemplate(clazz);
		Profile profile = new Profile(template, "test");
		profile.setValue("inputPath", book);
		for (int i = 0; i < fieldsAndValues.length; i += 2)
			profile.setValue(fieldsAndValues[i], template.getField(fieldsAndValues[i]).valueFromString(fieldsAndValues[i + 1]));
		ExporterBase exporter = clazz.getConstructor(Profile.class, Locale.class, IProfileLogger.class).newInstance(profile,
				Locale.ENGLISH, new ConsoleProfileLogger());
		clazz.getMethod("run").invoke(exporter);
		return (File) profile.getExpandedValue("outputPath");
	}

	private File guide() throws Exception {
		return LatexBooks.importBook(folder.getRoot(), "guide", LatexBooks.GUIDE);
	}

	/**
	 * Started in the book's folder with a bare book name, each exporter's default output lies in
	 * that folder, not in the root folder.
	 */
	@Test
	public void defaultOutputOfABareBookNameLiesBesideIt() throws Exception {
		for (Class<?> clazz : new Class<?>[] { HtmlExporter.class, LatexExporter.class, RichdocExporter.class, ScormExporter.class, MovieExporter.class }) {
			Profile profile = new Profile(ProfileTemplate.getTemplate(clazz), "test");
			profile.setValue("inputPath", new File("guide.zip"));
			assertEquals(clazz.getName(), new File("."), ((File) profile.getExpandedValue("outputPath")).getParentFile());
		}
	}

	@Test
	public void latexHasPreambleMacrosEscapesAndIndex() throws Exception {
		File dir = export(LatexExporter.class, guide());
		assertEquals(new File(folder.getRoot(), "guide-latex"), dir);
		String main = IOUtils.loadTextFile(new File(dir, "main.tex"));
		assertTrue(main, main.startsWith("\\documentclass{book}\n\\usepackage[cp1250]{inputenc}"));
		assertTrue(main, main.contains("\\newcommand{\\RichDocGraphics}") && main.contains("\\makeindex"));
		String birds = IOUtils.loadTextFile(new File(dir, "Birds.tex"));
		assertTrue(birds, birds.contains("50\\% \\& \\#5") && birds.contains("\\index{sparrow}"));
	}

	/**
	 * Finished to PDF: a Greek letter stays apart from the letter after it, and the cites are
	 * numbered once bibtex has run.
	 */
	@Test
	public void latexFinishedToPdfHasGreekLettersAndNumberedCites() throws Exception {
		File book = LatexBooks.importBook(folder.getRoot(), "depth", "\\documentclass{article}\n\\begin{document}\n\\section{Depth}\n"
				+ "The pressure is $\\rho{}g{}h$ \\cite{pascal}, see \\cite{newton}.\n\\begin{thebibliography}{9}\n"
				+ "\\bibitem{pascal} B. Pascal, Liquids.\n\\bibitem{newton} I. Newton, Principia.\n\\end{thebibliography}\n\\end{document}\n");
		File dir = export(LatexExporter.class, book, "finishingMode", "pdf");
		Process p = new ProcessBuilder("pdftotext", new File(dir, "main.pdf").getPath(), "-").start();
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertTrue(text, text.contains("pressure is \u03c1gh [1], see [2]."));
	}

	/**
	 * File > Export > HTML in the Book Editor, into the folder that the profile names and that
	 * doesn't exist yet.
	 */
	@Test
	public void htmlFromTheBookEditorGoesIntoANewFolder() throws Exception {
		new OptionsCache(new File(folder.getRoot(), "options.xml").getPath(), false);
		final BookEditorFrame frame = new BookEditorFrame(false, guide());
		ComponentSearch.waitFor(() -> frame.getManager() != null);
		SwingUtilities.invokeLater(() -> {
			try {
				frame.getManager().exportTo(HtmlExporter.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		final JOptionPane[] profileDialog = new JOptionPane[1];
		ComponentSearch.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ComponentSearch.find((JDialog) w, ProfilePanel.ProfileAccessory.class) != null)
					profileDialog[0] = ComponentSearch.find((JDialog) w, JOptionPane.class);
			return profileDialog[0] != null;
		});
		SwingUtilities.invokeAndWait(() -> profileDialog[0].setValue(JOptionPane.OK_OPTION));
		File page = new File(folder.getRoot(), "guide-html/index.html");
		ComponentSearch.waitFor(() -> page.isFile() && IOUtils.loadTextFile(page).contains("Field Guide"));
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		// The close handler saves the book once more, before the folder goes.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void htmlHasPagesStyleSheetAndContentsFrame() throws Exception {
		File dir = export(HtmlExporter.class, guide(), "createTableOfContentsFrame", "true");
		assertTrue(IOUtils.loadTextFile(new File(dir, "index.html")).contains("<frameset"));
		assertTrue(IOUtils.loadTextFile(new File(dir, "toc.html")).contains("Trees"));
		assertTrue(new File(dir, "style.css").isFile() && new File(dir, "plus.png").isFile());
		assertTrue(IOUtils.loadTextFile(new File(dir, "contents.html")).contains("Field Guide"));
	}

	/**
	 * A drawing with animation rules goes out as a Flash animation and a 3D box as an X3D scene,
	 * each with the script that its page calls. The book keeps the scene in a file of its own.
	 */
	@Test
	public void htmlPlaysFlashAnimationsAndX3dScenes() throws Exception {
		String scene = "<X3D><Scene><Shape><Sphere/></Shape></Scene></X3D>";
		Document doc = Document.fromMarkup("<document><section><title>Pond</title><drawing><animation><rule>s.x = t</rule>"
				+ "</animation><shape closed=\"true\"><start x=\"0\" y=\"0\"/><lineTo x=\"40\" y=\"0\"/><lineTo x=\"40\" y=\"20\"/>"
				+ "</shape></drawing><anim3d width=\"10\" height=\"6\"><data>"
				+ BASE64.encode(ArrayUtils.compress(scene.getBytes(StandardCharsets.UTF_8)), 256) + "</data></anim3d></section></document>");
		File book = new File(folder.getRoot(), "pond.zip");
		doc.save(new WriteXmlContext(book, 0));
		File dir = export(HtmlExporter.class, book);
		String page = IOUtils.loadTextFile(new File(dir, "index.html"));
		assertTrue(page, page.contains("var requiredMajorVersion") && page.contains("writeFlashObject('"));
		assertTrue(page, page.matches("(?s).*displayX3d\\('[^']+', 166, 100\\);.*"));
		String id = page.replaceAll("(?s).*displayX3d\\('([^']+)'.*", "$1");
		assertEquals(scene, IOUtils.loadTextFile(new File(dir, id + ".x3d")));
		assertTrue(IOUtils.loadTextFile(new File(dir, "AC_OETags.js")).contains("function writeFlashObject("));
		assertTrue(IOUtils.loadTextFile(new File(dir, "displayX3d.js")).contains("function displayX3d("));
	}

	@Test
	public void pdfHasAPagePerFile() throws Exception {
		File pdf = export(PdfExporter.class, guide());
		assertEquals(new File(folder.getRoot(), "guide.pdf"), pdf);
		PdfReader reader = new PdfReader(pdf);
		assertEquals(3, reader.getPageIndexes().length);
		reader.close();
	}

	/**
	 * Chapters stored in their own book files must reach the output as well.
	 */
	@Test
	public void richdocHasEveryChapterAndFulltextIndex() throws Exception {
		File zip = export(RichdocExporter.class, guide());
		String text = LatexBooks.text(zip);
		assertTrue(text, text.contains("Oaks are") && text.contains("Sparrows nest"));
		ZipFile richdoc = new ZipFile(zip);
		assertTrue(richdoc.getEntry("fulltext.idx") != null);
		richdoc.close();
	}

	@Test
	public void scormPackageHasManifestAndSupportFiles() throws Exception {
		File course = LatexBooks.importBook(folder.getRoot(), "course", LatexBooks.GUIDE.replace("{book}", "{scormCourse}"));
		File zip = export(ScormExporter.class, course);
		String text = LatexBooks.text(zip);
		assertTrue(text, text.contains("<schemaversion>CAM 1.3</schemaversion>") && text.contains("<title>Trees</title>"));
		assertTrue(text, text.contains("function Initialize()") && text.contains("function GoToPage(url)"));
		assertTrue(text, text.contains("targetNamespace=\"http://www.imsglobal.org/xsd/imsss\""));
	}

	/**
	 * A single document makes one slide, so no transition clip (and no ffmpeg) is needed.
	 */
	@Test
	public void movieHasSlideThumbnailAndTitle() throws Exception {
		File article = LatexBooks.importBook(folder.getRoot(), "note", "\\documentclass{article}\n\\begin{document}\n\\section{Ponds}\nHerons wade.\n\\end{document}\n");
		// The exporter also drops each slide into the temporary folder of the JVM.
		String tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		File zip;
		try {
			zip = export(MovieExporter.class, article);
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
		ZipFile movie = new ZipFile(zip);
		BufferedImage slide = ImageIO.read(movie.getInputStream(movie.getEntry("slide1.png")));
		assertEquals(1024, slide.getWidth());
		assertTrue(movie.getEntry("thumb1.png") != null && movie.getEntry("title1.txt") != null);
		movie.close();
	}
}
