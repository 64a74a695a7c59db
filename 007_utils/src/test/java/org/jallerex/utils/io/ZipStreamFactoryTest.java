/*
 * Exercises the zip-backed stream factories. The first test writes three entries, then edits the
 * zip through a modification factory and a delete. finishModification must leave the new content,
 * keep the untouched entry with its timestamp, drop the deleted entry and copy the old zip to the
 * backup path. The second test checks that a wrapper rooted at a subfolder lists and opens entries
 * by names relative to that subfolder.
 */
package org.jallerex.utils.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.jallerex.utils.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A book kept as a zip: written through the factory chosen for its name, read back through the
 * factory chosen for its content, and saved through a modification as the book manager does.
 */
public class ZipStreamFactoryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void finishedModificationKeepsUntouchedEntriesAndBacksUpTheOldBook() throws IOException {
		File book = new File(folder.getRoot(), "book.zip");
		ZipOutputStreamFactory out = new ZipOutputStreamFactory(book);
		IOUtils.saveTextFile(out, "1.xml", "old");
		// An entry written through createFile carries the given modification time, which is
		// checked after the rewrite. Its stream is handed back through closeStream rather than
		// closed on its own.
		OutputStream stream = out.createFile("2.xml", 1000000000000L);
		IOUtils.saveTextFile(stream, "kept", StringUtils.UTF8);
		out.closeStream(stream);
		IOUtils.saveTextFile(out, "3.xml", "deleted");
		out.close();

		ZipInputStreamFactory in = new ZipInputStreamFactory(book);
		File backup = new File(folder.getRoot(), "backup/1.zip");
		try {
			IOUtils.saveTextFile(in.createModificationFactory(), "1.xml", "new");
			in.deleteFile("3.xml");
			// Applies the replaced 1.xml and the deletion of 3.xml to book.zip, and writes the
			// previous book to backup/1.zip, whose folder the test never creates.
			ZipInputStreamFactory.finishModification(in, backup);

			assertEquals("new", IOUtils.loadTextFile(in.getInputStream("1.xml")));
			assertEquals("kept", IOUtils.loadTextFile(in.getInputStream("2.xml")));
			assertEquals(1000000000000L, in.getLastModified("2.xml"));
			assertFalse(in.hasInputStream("3.xml"));
		} finally {
			in.close();
		}
		ZipInputStreamFactory old = new ZipInputStreamFactory(backup);
		try {
			assertEquals("old", IOUtils.loadTextFile(old.getInputStream("1.xml")));
		} finally {
			old.close();
		}
	}

	@Test
	public void wrapperListsOnlyItsSubdirectoryUnderItsOwnNames() throws IOException {
		File book = new File(folder.getRoot(), "book.zip");
		ZipOutputStreamFactory out = new ZipOutputStreamFactory(book);
		IOUtils.saveTextFile(out, "sub/1.xml", "one");
		IOUtils.saveTextFile(out, "other.xml", "other");
		out.close();

		InputStreamFactoryWrapper sub = new InputStreamFactoryWrapper(new ZipInputStreamFactory(book), "sub");
		try {
			// other.xml lies outside sub and is not listed, while sub/1.xml shows up as 1.xml.
			assertArrayEquals(new String[] {"1.xml"}, sub.getAllFiles());
			assertEquals("one", IOUtils.loadTextFile(sub.getInputStream(sub.getAllFiles()[0])));
		} finally {
			sub.close();
		}
	}
}
