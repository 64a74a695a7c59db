package org.jallerex.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.jallerex.utils.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Markup written and rewritten by the XML writer: a file transformed in place and the content
 * taken out of its root tag.
 */
public class XmlWriterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileTransformedInPlaceKeepsItsText() throws IOException {
		File file = new File(folder.getRoot(), "book.xml");
		IOUtils.saveTextFile(file, "<book><title>Hello world</title></book>");
		new XmlTransformer(file);
		String text = IOUtils.loadTextFile(file);
		assertTrue(text, text.contains("<book><title>Hello world</title></book>"));
	}

	@Test
	public void rootWithoutClosingTagGivesWhatFollowsIt() {
		assertEquals("", XmlWriter.removeRootElement("<tag/>"));
		assertEquals("", XmlWriter.removeRootElement("<tag>"));
		assertEquals("foo", XmlWriter.removeRootElement("<html>foo"));
	}
}
