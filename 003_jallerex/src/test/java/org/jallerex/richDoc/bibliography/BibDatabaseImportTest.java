package org.jallerex.richDoc.bibliography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import org.jallerex.utils.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A bibliography dump imported into a new database, which is dumped again beside it.
 */
public class BibDatabaseImportTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void itemsDomainsAndSuperordinatesAreImported() throws Exception {
		String path = BibDatabase.class.getName() + ".path", tmp = System.getProperty("java.io.tmpdir");
		System.setProperty(path, new File(folder.getRoot(), ".database").getPath());
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		try {
			File dump = new File(folder.getRoot(), "dump.xml");
			// the article comes before the journal it belongs to
			IOUtils.saveTextFile(dump, "<bibDatabase><domain><domain title=\"Mechanics\">"
					+ "<item type=\"article\" id=\"a1\" userId=\"smith2000\" super=\"j1\"><value key=\"title\">Gears <i>in motion</i></value></item>"
					+ "<item type=\"journal\" id=\"j1\"><value key=\"title\">Sound</value></item></domain></domain></bibDatabase>");
			BibDatabaseImport.main(new String[] { dump.getPath() });
			assertEquals("Sound", BibDatabase.getInstance().getItemByID("a1").getSuperordinate().getValue("title"));
			String again = IOUtils.loadTextFile(dump.getPath() + ".new");
			assertTrue(again, again.contains("<domain title=\"Mechanics\">") && again.contains("userId=\"smith2000\" super=\"j1\"")
					&& again.contains("Gears <i>in motion</i>"));
			// A field removed in the bibliography browser leaves the formatted reference.
			BibRecord article = BibDatabase.getInstance().getItemByID("a1");
			assertTrue(article.getParagraphText(Locale.ENGLISH).contains("Gears"));
			article.removeValue("title");
			assertFalse(article.getParagraphText(Locale.ENGLISH).contains("Gears"));
		} finally {
			System.clearProperty(path);
			System.setProperty("java.io.tmpdir", tmp);
		}
	}
}
