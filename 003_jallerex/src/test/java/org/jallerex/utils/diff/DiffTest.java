package org.jallerex.utils.diff;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two zips, and two text files, compared in the rich diff view, as DiffFrame runs them.
 */
public class DiffTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Entries as name, content pairs; same.txt gets the given time. */
	private String zip(String name, long sameTime, String... entries) throws Exception {
		File file = new File(folder.getRoot(), name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				ZipEntry entry = new ZipEntry(entries[i]);
				entry.setTime(entries[i].equals("same.txt") ? sameTime : 0);
				out.putNextEntry(entry);
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return file.getPath();
	}

	/** The view's lines as class:markup. */
	private String lines(DiffView view) {
		view.buildDocument();
		ArrayList<String> lines = new ArrayList<String>();
		for (IContentElement e : view.getDocument().getRootSection().getChildren())
			if (e instanceof Paragraph)
				lines.add(((Paragraph) e).getClazz() + ":" + ((Paragraph) e).getAsMarkup(false));
		return String.join("\n", lines);
	}

	@Test
	public void zipEntriesAreComparedAsTextBinaryAndTimestamps() throws Exception {
		String zip1 = zip("1.zip", 0, "bin.dat", "\u0001\u0002", "gone.txt", "x", "notes.txt", "one\ntwo\nthe brown fox\nfour\n", "same.txt", "x");
		String zip2 = zip("2.zip", 86400000L, "bin.dat", "\u0001\u0003", "new.txt", "x", "notes.txt", "one\ntwo\nthe red fox\nfour\n", "same.txt", "x");
		DiffView view = new DiffView(zip1, zip2);
		new DiffEngine(new DiffArguments(new String[] { zip1, zip2, "-timeStamp" }), view.getOutput()).diffZipFiles();
		String text = lines(view);
		assertTrue(text, text.contains("NORMAL:bin.dat: binary files differ\nREMOVED:gone.txt\nADDED:new.txt\nTITLE:notes.txt"));
		assertTrue(text, text.matches("(?s).*MARKUP:.*\"REMOVED\">brown<.*\"ADDED\">red<.*"));
		assertTrue(text, text.endsWith("TITLE:same.txt\nNORMAL:timestamp differs"));
	}

	/** Diffs two text files of the given contents in the rich view. */
	private String diff(String text1, String text2) throws Exception {
		File file1 = File.createTempFile("one", ".txt", folder.getRoot());
		File file2 = File.createTempFile("two", ".txt", folder.getRoot());
		Files.writeString(file1.toPath(), text1);
		Files.writeString(file2.toPath(), text2);
		DiffView view = new DiffView(file1.getPath(), file2.getPath());
		new DiffEngine(new DiffArguments(new String[] { file1.getPath(), file2.getPath() }), view.getOutput()).diffSingleFiles();
		return lines(view);
	}

	@Test
	public void firstChangeNearTheTopGetsHeaderAndLeadingContext() throws Exception {
		String text = diff("First line same\ntwo\nthree\n", "First line same\nTWO\nthree\n");
		assertTrue(text, text.endsWith("NORMAL:1\nUNCHANGED:First line same\nREMOVED:two\nADDED:TWO\nUNCHANGED:three"));
		text = diff("The quick brown fox\n", "The quick red fox\n");
		assertTrue(text, text.endsWith("MARKUP:<span class=\"UNCHANGED\">The quick </span><span class=\"REMOVED\">brown</span>"
				+ "<span class=\"ADDED\">red</span><span class=\"UNCHANGED\"> fox </span>"));
	}

	@Test
	public void modifiedLineShowsEachMatchedWordOnceAndDotsOnlyForSkippedOnes() throws Exception {
		String text = diff("one two three FOUR five six SEVEN eight nine\n", "one two three 4 five six 7 eight nine\n");
		assertTrue(text, text.replaceAll("<[^>]*>", "").endsWith("MARKUP: ... two three FOUR4 five six SEVEN7 eight nine"));
		text = diff("one two three FOUR five six x SEVEN eight\n", "one two three 4 five six x 7 eight\n");
		assertTrue(text, text.replaceAll("<[^>]*>", "").endsWith("MARKUP: ... two three FOUR4 five six x SEVEN7 eight "));
	}

	/** Both common "one" lines stay unchanged, not only the "two" that ends the first file. */
	@Test
	public void linesKeptInBothFilesAreShownUnchanged() throws Exception {
		String text = diff("one\nthree\none\ntwo\n", "two\none\none\n");
		assertTrue(text, text.endsWith("ADDED:two\nUNCHANGED:one\nREMOVED:three\nUNCHANGED:one\nREMOVED:two"));
	}
}
