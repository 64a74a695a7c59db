package org.jallerex.richDoc.io.imPort.latex;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileTemplate;

/**
 * Books made the way File > Import > LaTeX makes them, for the tests of the code that reads books.
 */
public class LatexBooks {
	/**
	 * A book of two chapter files under a root with its table of contents and index.
	 */
	public static final String GUIDE = "\\documentclass{book}\n\\title{Field Guide}\n\\begin{document}\n"
			+ "\\maketitle\n\\tableofcontents\n\\chapter{Birds}\nSparrows nest in \\textbf{hedges} and \\emph{eaves}.\\index{sparrow}\n"
			+ "\\section{Counting}\nWe pay 50\\% \\& \\#5 for XML data in the caf\\'e of \\v{c}ernov.\n"
			+ "\\begin{itemize}\n\\item one\n\\end{itemize}\n"
			+ "\\chapter{Trees}\nOaks are \\textit{tall}.\\enti{oak}{oak tree}\n"
			+ "\\printindex\n\\end{document}\n";

	public static File importBook(File dir, String name, String tex) throws IOException {
		File input = new File(dir, name + ".tex");
		IOUtils.saveTextFile(input, tex);
		File book = new File(dir, name + ".zip");
		Profile profile = new Profile(ProfileTemplate.getTemplate(LatexImporter.class), "test");
		profile.setValue("inputPath", input);
		profile.setValue("outputPath", book);
		new LatexImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger()).run();
		return book;
	}

	/**
	 * The text of every entry of a zip, one after the other.
	 */
	public static String text(File zipFile) throws IOException {
		StringBuilder text = new StringBuilder();
		try (ZipFile zip = new ZipFile(zipFile)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries()))
				text.append(IOUtils.loadTextFile(zip.getInputStream(entry)));
		}
		return text.toString();
	}
}
