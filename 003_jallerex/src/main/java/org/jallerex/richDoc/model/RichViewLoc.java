/*
 * Looks up localized strings for the view classes through the static ss, keyed by this class and
 * the given locale.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.utils.i18n.MyLocalizable;

/**
 * Provides localization for {@link org.jallerex.richDoc.view} classes.
 * 
 */
public class RichViewLoc extends MyLocalizable {

	private RichViewLoc(Locale locale) {
		super(locale);
	}

	public static String ss( String key, Locale locale) {
		 return MyLocalizable.s( RichViewLoc.class, locale, key);
	}

}
