/*
 * Checks that an exception listed in a language's pattern zip overrides that zip's patterns. The
 * test writes a zip with one pattern and one exception for the made-up locale xx, under a
 * temporary home folder, and asks Hyphenator for break positions.
 */
package org.jallerex.utils.hyphen;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jallerex.utils.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Hyphenation as the paragraph layout asks for it, with the pattern zip in the user's hyphen folder.
 */
public class HyphenatorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listedExceptionWinsOverThePatterns() throws IOException {
		File dir = new File(folder.getRoot(), "jallerex/richDoc/hyphen");
		dir.mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "xx.zip")));
		zip.putNextEntry(new ZipEntry("xx.xml"));
		zip.write(("<hyphenation><patterns><pattern value=\"s1e\"/></patterns>"
			+ "<exceptions><exception value=\"pre-sent\"/></exceptions></hyphenation>").getBytes(StringUtils.UTF8));
		zip.close();
		String home = System.getProperty("user.home");
		// Hyphenator is pointed at the temporary folder through user.home, which is restored in
		// finally so that later tests see the real home.
		System.setProperty("user.home", folder.getRoot().getPath());
		try {
			// Pattern s1e breaks between s and e, which in resent is offset 3. In Present the
			// pattern would give 4, so the 3 can only come from the exception pre-sent, matched
			// despite the capital P.
			assertArrayEquals(new int[] {3}, Hyphenator.hyphenate("resent", new Locale("xx")));
			assertArrayEquals(new int[] {3}, Hyphenator.hyphenate("Present", new Locale("xx")));
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
