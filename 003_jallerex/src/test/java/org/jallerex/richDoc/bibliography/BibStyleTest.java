package org.jallerex.richDoc.bibliography;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.richDoc.model.Paragraph;
import org.junit.Test;

/**
 * Entries as a document's bibliography holds them, formatted by the style of their type.
 */
public class BibStyleTest {
	private static String format(IBibRecord record) {
		return Paragraph.fromMarkup(record.getParagraphText(Locale.ENGLISH)).getText();
	}

	@Test
	public void entriesAreFormattedByTheStyleOfTheirType() {
		BibRecordProxy book = new BibRecordProxy("1", "knuth68", BibType.book);
		book.setValue("author0", "Donald Knuth");
		book.setValue("title", "Fundamental Algorithms");
		book.setValue("publisher", "Addison-Wesley");
		book.setValue("year", "1968");
		assertEquals("Donald Knuth: Fundamental Algorithms. Addison-Wesley, 1968.", format(book));

		// Fields of the journal and its issue come from the superordinate records, two authors are
		// joined by "and".
		BibRecordProxy article = new BibRecordProxy("2", "dijkstra68", BibType.article);
		article.setValue("author0", "Edsger Dijkstra");
		article.setValue("author1", "Niklaus Wirth");
		article.setValue("title", "Go To Statement Considered Harmful");
		article.setValue("journal.title", "Communications of the ACM");
		article.setValue("issue.volume", "11");
		article.setValue("issue.year", "1968");
		assertEquals("Edsger Dijkstra and Niklaus Wirth: Go To Statement Considered Harmful. Communications of the ACM 11, 1968.",
				format(article));
	}
}
