package org.jallerex.richDoc.io.imPort.html;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.imPort.latex.LatexBooks;
import org.jallerex.utils.io.IOUtils;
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
}
