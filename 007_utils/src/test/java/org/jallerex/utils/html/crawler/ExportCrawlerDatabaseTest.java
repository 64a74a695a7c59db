/*
 * Builds small crawler databases in a temporary folder and runs each exporter's main on them. The
 * archive exporter reads an index.xml entry and writes a zip. The folder exporter reads good.xml
 * and writes a folder tree. Each test checks which items reach the output and under which path.
 */
package org.jallerex.utils.html.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The crawler database, as an archive (items by id beside index.xml) and as a folder (items by
 * id beside good.xml), exported to the paths of the items' URLs.
 */
public class ExportCrawlerDatabaseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The entry is left open; the next putNextEntry or closing the stream closes it.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void archiveKeepsTheGoodFilesUnderTheirPaths() throws Exception {
		File db = new File(folder.getRoot(), "crawl.db");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(db))) {
			// Item 2's URL ends in a slash and item 3 is listed under bad; the check below expects
			// neither in the export.
			put(zip, "index.xml", "<index rootUrl=\"http://site.example/docs/\"><good>"
					+ "<item id=\"1\" url=\"http://site.example/docs/a/page.html\"/>"
					+ "<item id=\"2\" url=\"http://site.example/docs/a/\"/></good>"
					+ "<bad><item id=\"3\" url=\"http://site.example/docs/missing.html\"/></bad></index>");
			put(zip, "1", "page");
			put(zip, "2", "listing");
			put(zip, "3", "error");
		}
		File out = new File(folder.getRoot(), "site.zip");
		ExportCrawlerDatabase.main(new String[] { db.getPath(), "-o", out.getPath() });
		ArrayList<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(out)) {
			for (ZipEntry entry : Collections.list(zip.entries()))
				names.add(entry.getName());
			assertEquals("page", new String(zip.getInputStream(zip.getEntry("a/page.html")).readAllBytes(), StandardCharsets.UTF_8));
		}
		// The one entry is item 1's URL with the rootUrl prefix removed.
		assertEquals("[a/page.html]", names.toString());
	}

	@Test
	public void folderExportUnescapesNamesAndStaysInside() throws Exception {
		File db = folder.newFolder("crawl");
		// Item 1 has an escaped space, item 2 climbs up with a dot-dot segment, and item 3 names a
		// directory.
		Files.write(new File(db, "good.xml").toPath(), ("<items>"
				+ "<item id=\"1\" url=\"http://www.files.example/download/mp3/rock/My%20Song.mp3\"/>"
				+ "<item id=\"2\" url=\"http://www.files.example/download/mp3/../evil.mp3\"/>"
				+ "<item id=\"3\" url=\"http://www.files.example/download/mp3/rock/\"/></items>").getBytes(StandardCharsets.UTF_8));
		// File 4 has no item in good.xml.
		for (String id : new String[] { "1", "2", "3", "4" })
			Files.write(new File(db, id).toPath(), id.getBytes(StandardCharsets.UTF_8));
		File out = new File(folder.getRoot(), "out");
		ExportCrawlerDatabaseFiles.main(new String[] { db.getPath(), "-o", out.getPath() });
		// The %20 becomes a space, and the file lands below the download/mp3 part of its URL.
		assertEquals("1", new String(Files.readAllBytes(new File(out, "rock/My Song.mp3").toPath()), StandardCharsets.UTF_8));
		// The top level holds only rock, so neither item 2 nor file 4 was written directly into
		// out.
		assertEquals("[rock]", java.util.Arrays.toString(out.list()));
		// Item 2 normalizes to download/evil.mp3, one level above download/mp3, which would put it
		// in out's parent.
		assertFalse(new File(folder.getRoot(), "evil.mp3").exists());
	}
}
