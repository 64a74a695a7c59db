package org.jallerex.richDoc.search;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Locale;

import org.jallerex.richDoc.app.NewBookCreator;
import org.jallerex.richDoc.app.NewBookSpec;
import org.jallerex.richDoc.app.RewriteBook;
import org.jallerex.richDoc.gui.wizNew.NewDocumentTemplate;
import org.jallerex.utils.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The small book tools on a new book: RewriteBook, then its full-text index printed by
 * PrintIndexFile.
 */
public class PrintIndexFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void bookIsRewrittenAndItsIndexPrinted() throws Exception {
		File book = new File(folder.getRoot(), "guide.zip");
		NewBookCreator creator = new NewBookCreator(new NewBookSpec(book, NewDocumentTemplate.load("article").getClazz(), Locale.ENGLISH, "Pump Guide"));
		creator.createWholeDocument();
		creator.close();
		PrintStream out = System.out;
		ByteArrayOutputStream titles = new ByteArrayOutputStream();
		System.setOut(new PrintStream(titles, true));
		try {
			new RewriteBook().rewrite(book);
		} finally {
			System.setOut(out);
		}
		assertTrue(titles.toString(), titles.toString().contains("Pump Guide"));

		File index = new File(folder.getRoot(), "fulltext.idx");
		IndexFile.buildIndexFile(index.getPath(), book.getPath());
		File printed = new File(folder.getRoot(), "index.txt");
		PrintIndexFile.main(new String[] { index.getPath(), "-o", printed.getPath() });
		String text = IOUtils.loadTextFile(printed);
		assertTrue(text, text.contains("Documents: 1") && text.contains("'pump'") && text.contains("'guide'"));
	}
}
