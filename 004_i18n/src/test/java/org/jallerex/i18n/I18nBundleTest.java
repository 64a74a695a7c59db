package org.jallerex.i18n;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class I18nBundleTest {
	@Test
	public void keyFallsBackToItsPrefixAndToEnglish() {
		// the bundle of the package that descriptor.xml lists has only "file" in English
		assertEquals("File", I18nBundle.localize("file", Locale.ENGLISH));
		assertEquals("File", I18nBundle.localize("file.open", Locale.GERMANY));
		assertEquals("print", I18nBundle.localize("print", Locale.GERMAN));
	}
}
