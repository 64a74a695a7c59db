package org.jallerex.richDoc.io.imPort.html;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.imPort.latex.LatexBooks;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileTemplate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlImporterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * An HTML page imported with the template's defaults keeps its sections, styles, list and
	 * table.
	 */
	@Test
	public void pageBecomesDocumentWithSectionListAndTable() throws Exception {
		File page = new File(folder.getRoot(), "pond.html");
		IOUtils.saveTextFile(page, "<html><head><title>Pond Life</title></head><body><p>Frogs <b>croak</b>.</p>"
				+ "<h2>Tadpoles</h2><p>Tadpoles swim.</p><ul><li>eggs</li></ul>"
				+ "<table border=\"1\"><tr><td>a</td><td>1</td></tr></table></body></html>");
		Profile profile = new Profile(ProfileTemplate.getTemplate(HtmlImporter.class), "test");
		profile.setValue("inputPath", page);
		new HtmlImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger()).run();

		String text = LatexBooks.text(new File(folder.getRoot(), "pond.zip")).replaceAll("\\s+", " ");
		assertTrue(text, text.contains("Frogs <b>croak</b>."));
		assertTrue(text, text.matches(".*<title>Tadpoles</title>.*<ul> <li> <p>eggs</p>.*<table.*<p>a</p>.*"));
	}

	/**
	 * The profile's replacements are applied to the page even when nothing else asks for
	 * preprocessing.
	 */
	@Test
	public void replacementsOfTheProfileAreApplied() throws Exception {
		File page = new File(folder.getRoot(), "toad.html");
		IOUtils.saveTextFile(page, "<html><body><p>Toads hop.</p></body></html>");
		Profile profile = new Profile(ProfileTemplate.getTemplate(HtmlImporter.class), "test");
		profile.setValue("inputPath", page);
		profile.setValue("replaceFragment", new String[] { "Toads", "Frogs" });
		new HtmlImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger()).run();

		String text = LatexBooks.text(new File(folder.getRoot(), "toad.zip"));
		assertTrue(text, text.contains("Frogs hop."));
	}

	/**
	 * A folder as the input, with no URL, is refused as not served instead of failing on a
	 * missing source.
	 */
	@Test(expected = NotImplementedException.class)
	public void folderAsInputIsRefused() throws Exception {
		Profile profile = new Profile(ProfileTemplate.getTemplate(HtmlImporter.class), "test");
		profile.setValue("inputPath", folder.newFolder("site"));
		profile.setValue("outputPath", new File(folder.getRoot(), "site.zip"));
		new HtmlImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger()).run();
	}

	/**
	 * A crawl whose root URL has no path keeps the host when an image is resolved against it.
	 */
	@Test
	public void imageOfCrawlRootPageIsImported() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		File crawl = new File(folder.getRoot(), "pond.crawl");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(crawl))) {
			String[][] entries = { { "index.xml", "<index rootUrl=\"http://pond.example\"><good>"
					+ "<item url=\"http://pond.example\" type=\"text/html\" size=\"1\" crc=\"00\" id=\"page\"/>"
					+ "<item url=\"http://pond.example/frog.png\" type=\"image/png\" size=\"1\" crc=\"00\" id=\"frog\"/>"
					+ "</good></index>" }, { "page", "<html><body><p>Frog <img src=\"frog.png\"></p></body></html>" } };
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
			zip.putNextEntry(new ZipEntry("frog"));
			zip.write(png.toByteArray());
		}
		Profile profile = new Profile(ProfileTemplate.getTemplate(HtmlImporter.class), "test");
		profile.setValue("inputPath", crawl);
		profile.setValue("outputPath", new File(folder.getRoot(), "pond.zip"));
		profile.setValue("includeFile", new String[] { "http://pond.example" });
		new HtmlImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger()).run();

		String text = LatexBooks.text(new File(folder.getRoot(), "pond.zip"));
		assertTrue(text, text.contains("<p>Frog <inlineBitmap"));
	}
}
