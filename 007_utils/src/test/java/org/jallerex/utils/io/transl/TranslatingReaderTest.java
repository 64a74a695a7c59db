package org.jallerex.utils.io.transl;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.jallerex.utils.io.IOUtils;
import org.junit.Test;

/**
 * Text read through TranslatingReader with each pattern swapped for its replacement.
 */
public class TranslatingReaderTest {
	private static String translate(String text, String[] patterns, String[] replacements) throws Exception {
		return IOUtils.loadTextFile(new TranslatingReader(new StringReader(text), new Replacements(patterns, replacements)));
	}

	@Test
	public void patternsAreReplacedWhateverTheOrderTheyWereAddedIn() throws Exception {
		// "ab" is a prefix of the earlier "abc".
		assertEquals("Y Yd", translate("ab abd", new String[] {"abc", "ab"}, new String[] {"X", "Y"}));
		// "bc" lies inside the earlier "abcd": a partial "abcd" falls back to it.
		assertEquals("aYe X", translate("abce abcd", new String[] {"abcd", "bc"}, new String[] {"X", "Y"}));
	}
}
