package org.jallerex.richDoc.io.imPort.latex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileTemplate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A LaTeX file imported into a book with the importer's profile.
 */
public class LatexImporterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void verbTextIsImportedLiterallyAsCode() throws Exception {
		File tex = folder.newFile("in.tex");
		IOUtils.saveTextFile(tex, "\\documentclass{article}\n\\begin{document}\nRun \\verb|a<b {x}| now.\n\\end{document}\n");
		File book = new File(folder.getRoot(), "book.zip");
		Profile profile = new Profile(ProfileTemplate.getTemplate(LatexImporter.class), "test");
		profile.setValue("inputPath", tex);
		profile.setValue("outputPath", book);
		new LatexImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger()).run();

		StringBuilder xml = new StringBuilder();
		try (ZipFile zip = new ZipFile(book)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries()))
				xml.append(IOUtils.loadTextFile(zip.getInputStream(entry)));
		}
		String text = xml.toString().replaceAll("\\s+", " ");
		assertTrue(text, text.matches(".*<code>.*a&lt;b.*\\{x\\}.*</code>.*"));
	}

	/**
	 * The document class of the preamble splits the book into chapter files; accents, \emph and
	 * the index macros come through the importer's macro and character tables, with no
	 * lemmatizer installed.
	 */
	@Test
	public void bookHasChapterFilesAccentsAndIndex() throws Exception {
		File book = LatexBooks.importBook(folder.getRoot(), "guide", LatexBooks.GUIDE);
		SectionProxy toc = SectionProxy.load(book);
		assertEquals("Trees", toc.getChildren().get(1).getTitle());
		assertTrue(toc.getChildren().get(1).hasFile());
		String text = LatexBooks.text(book);
		assertTrue(text, text.contains("caf\u00e9 of \u010dernov"));
		assertTrue(text, text.contains("<i>eaves</i>"));
		assertTrue(text, text.contains(">sparrow<") && text.contains(">oak tree<"));
	}

	/**
	 * Each \cite of a key is linked to the key's \bibitem, not only the last one.
	 */
	@Test
	public void everyCiteOfAKeyGetsTheReference() throws Exception {
		File book = LatexBooks.importBook(folder.getRoot(), "article", "\\documentclass{article}\n\\begin{document}\n\\section{A}\n"
				+ "See \\cite{knuth84} and \\cite{knuth84}.\n\\begin{thebibliography}{9}\n"
				+ "\\bibitem{knuth84} D. Knuth.\n\\end{thebibliography}\n\\end{document}\n");
		String text = LatexBooks.text(book);
		assertEquals(text, 3, text.split("userId=\"knuth84\" refId=").length);
	}

	/**
	 * An article without \section: its text, every cite linked, and the bibliography page.
	 */
	@Test
	public void articleWithoutSectionsKeepsTextCitesAndBibliography() throws Exception {
		File book = LatexBooks.importBook(folder.getRoot(), "short", "\\documentclass{article}\n\\title{Ponds}\n\\begin{document}\n\\maketitle\n"
				+ "Herons wade \\cite{a}, see \\cite{a}.\n\nFrogs hide \\cite{b}.\n\\begin{thebibliography}{9}\n"
				+ "\\bibitem{a} A. Heron.\n\\bibitem{b} B. Frog.\n\\end{thebibliography}\n\\end{document}\n");
		String text = LatexBooks.text(book);
		assertTrue(text, text.contains("Herons wade") && text.contains("Frogs hide") && text.contains("<bibPage"));
		assertEquals(text, 3, text.split("userId=\"a\" refId=").length);
		assertEquals(text, 2, text.split("userId=\"b\" refId=").length);
	}

	/**
	 * A table inside center leaves the environment's centring to the text after it, and every
	 * line of an eqnarray pairs its own fences.
	 */
	@Test
	public void centringOutlivesTableAndEqnarrayLinesPairFences() throws Exception {
		File book = LatexBooks.importBook(folder.getRoot(), "centre", "\\documentclass{article}\n\\begin{document}\n"
				+ "\\begin{center}\n\\begin{tabular}{ll}\na & b\\\\\nc & d\n\\end{tabular}\n\nCentred text.\n\\end{center}\n"
				+ "\\begin{eqnarray}\n(a) &=& b \\\\\nc &=& (d)\n\\end{eqnarray}\n\\end{document}\n");
		String text = LatexBooks.text(book).replaceAll("\\s+", " ");
		assertTrue(text, text.contains("\"center\"></value> </style>Centred text."));
		assertTrue(text, text.contains("<fence start=\"(\" end=\")\" size=\"0\"> <var text=\"a\" />"));
	}

	/**
	 * An empty row of a tabular is dropped together with the border that only it had.
	 */
	@Test
	public void emptyTabularRowTakesItsBorderAlong() throws Exception {
		File book = LatexBooks.importBook(folder.getRoot(), "rows", "\\documentclass{article}\n\\begin{document}\n"
				+ "\\begin{tabular}{cc}\n\\hline\na & \\multicolumn{1}{c|}{b} \\\\\n\\multicolumn{1}{c|}{} & \\\\\nc & d\n"
				+ "\\end{tabular}\n\\end{document}\n");
		String text = LatexBooks.text(book);
		assertTrue(text, text.contains("name=\"border\" inheritable=\"false\" value=\"H0,V2[0-1]\""));
	}

	/**
	 * A fragment that opens with displayed math keeps its text, and its later paragraphs too.
	 */
	@Test
	public void fragmentKeepsTextAfterDisplayedMathAndLaterParagraphs() {
		String markup = LatexDocumentParser.parseFragment("$$x=1$$ after\n\nlast");
		assertTrue(markup, markup.contains("after") && markup.contains("last"));
	}
}
