/*
 * Builds a small English dictionary once for the class, under a temporary home folder. A word list
 * and affix rules in ispell text form are converted and saved as en.words.xml and en.rules.xml in
 * SpellChecker.DIR. The tests check that affixed forms need the base word's flag, how capitals are
 * judged, and that a word added to the user map is accepted and exported.
 */
package org.jallerex.utils.spell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.jallerex.utils.db.DString;
import org.jallerex.utils.db.DTreeMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An English word list and affix file in the ispell text forms, converted by DatabaseFile and
 * InflectionDatabase into the files SpellChecker reads from ~/jallerex/spell.
 */
public class SpellCheckerTest {
	private static String home;
	private static File dir;

	@BeforeClass
	public static void installDictionary() throws Exception {
		home = System.getProperty("user.home");
		File tmp = Files.createTempDirectory("spell").toFile();
		System.setProperty("user.home", tmp.getPath());
		dir = new File(SpellChecker.DIR);
		dir.mkdirs();
		File words = new File(tmp, "english.mwl"), affixes = new File(tmp, "english.aff");
		Files.write(words.toPath(), Arrays.asList("fly/S walk/S kind/U", "Paris"));
		// Flag U prefixes un to any word. Flag S turns a consonant followed by y into ies, and
		// adds s to words that do not end in y.
		Files.write(affixes.toPath(), Arrays.asList(
				"prefixes", "flag *U:", "    .     >   UN      # As in kind > unkind",
				"suffixes", "flag *S:", "    [^AEIOU]Y   >   -Y,IES   # As in fly > flies", "    [^Y]   >   S"));
		DatabaseFile.loadFile(words.getPath(), "UTF-8").save(new File(dir, "en.words.xml").getPath());
		InflectionDatabase.load(affixes.getPath(), "UTF-8").save(new File(dir, "en.rules.xml"));
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", home);
	}

	@Test
	public void affixedFormsNeedTheBaseWordsFlag() {
		assertTrue(SpellChecker.isCorrect("flies", Locale.US));
		assertTrue(SpellChecker.isCorrect("walks", Locale.US));
		assertTrue(SpellChecker.isCorrect("unkind", Locale.US));
		// walk has no U flag and kind has no S flag. fly ends in y, so only the ies rule applies
		// and flys is refused.
		assertFalse(SpellChecker.isCorrect("unwalk", Locale.US));
		assertFalse(SpellChecker.isCorrect("kinds", Locale.US));
		assertFalse(SpellChecker.isCorrect("flys", Locale.US));
		// no word list for German: nothing is flagged
		assertTrue(SpellChecker.isCorrect("flys", Locale.GERMAN));
	}

	@Test
	public void capitalsAreAllowedOnLowerCaseWordsOnly() {
		assertTrue(SpellChecker.isCorrect("Walks", Locale.US));
		assertTrue(SpellChecker.isCorrect("FLIES", Locale.US));
		assertTrue(SpellChecker.isCorrect("PARIS", Locale.US));
		// A listed lower-case word may be written capitalised or all in capitals. Paris is listed
		// capitalised, so the all-lower-case paris is refused.
		assertFalse(SpellChecker.isCorrect("paris", Locale.US));
	}

	@Test
	public void wordsAddedByTheUserAreCheckedAndExported() throws Exception {
		// as the Book Editor's "Add to dictionary" does
		DTreeMap<DString, PersistentEntry> map = SpellChecker.getMap(Locale.US);
		// The entry is put into the live map under its persistent key, with flag S so that its
		// plural is accepted too.
		PersistentEntry entry = new PersistentEntry("blog", "S", true);
		map.put(entry.getValuePersistent(), entry);
		assertTrue(SpellChecker.isCorrect("blogs", Locale.US));

		SpellChecker.exportUserDictionary();
		assertEquals(Arrays.asList("blog/S"),
				Files.readAllLines(new File(dir, "en.user.txt").toPath(), StandardCharsets.UTF_8));
	}
}
