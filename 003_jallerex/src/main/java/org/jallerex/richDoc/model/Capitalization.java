/*
 * Capitalization modes stored by short name. Each mode applies a CaseType sentence transform,
 * except def, which returns the text unchanged. The title is looked up by the enum name for the
 * given locale.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.text.CaseType;

public enum Capitalization implements TitleProvider
{
	def {
		public String apply(String text) {
			return text;
		}
	},
	lc {
		public String apply(String text) {
			return CaseType.lowercase.applySentence(text);
		}
	},
	uc {
		public String apply(String text) {
			return CaseType.uppercase.applySentence(text);
		}
	},
	sc {
		public String apply(String text) {
			return CaseType.sentenceCase.applySentence(text);
		}
	},
	tc {
		public String apply(String text) {
			return CaseType.titleCase.applySentence(text);
		}
	};
	
	public String getTitle(Locale locale)
	{
		return MyLocalizable.s(getClass(), locale, toString());
	}
	
	public abstract String apply(String text);
	
	public static Capitalization fromString(String value) {
		// A null or unknown name falls back to def, so "xx" gives def instead of an exception.
		if (value == null) {
			return Capitalization.def;
		}
		try {
			return Capitalization.valueOf(value);
		}
		catch (IllegalArgumentException e) {
			return Capitalization.def;
		}
	}

	/** Returns the name, or null for the default capitalization. */
	public String toStringDef() {
		// Pairs with fromString: def maps to null and back to def, and every other constant maps
		// to its name and back to itself.
		return this == Capitalization.def ? null : toString();
	}
}
