/*
 * Lists the kinds of document and gives each one a localized title, a split level and the LaTeX
 * class name used for it.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.TitleProvider;

/**
 * The class of a document.
 */
public enum DocumentClass implements TitleProvider
{
	/**
	 * Only fineCounterBook and partedBook override getLatexName to report book; book, article,
	 * presentation, scormCourse and articleCollection fall back to their own constant name.
	 */
	book, fineCounterBook
	{
		@Override
		public String getLatexName()
		{
			return "book";
		}
	},
	partedBook
	{
		@Override
		public String getLatexName()
		{
			return "book";
		}
	},
	article, note
	{
		@Override
		public String getLatexName()
		{
			return "article";
		}
	},
	presentation, scormCourse, articleCollection;

	@Override
	public String getTitle(Locale locale)
	{
		return MyLocalizable.s(getClass(), locale, toString());
	}

	/**
	 * Article and note give 0, partedBook gives 2, and every other class, presentation included,
	 * gives 1.
	 */
	public int getSplitLevel()
	{
		if (this == article || this == note)
			return 0;
		if (this == partedBook)
			return 2;
		if (this == presentation)
			return 1;
		return 1;
	}

	/**
	 * Null, or an unknown name such as "letter" that makes valueOf throw, falls back to article.
	 */
	public static DocumentClass fromString(String clazz)
	{
		if (clazz == null)
			return article;
		try
		{
			return valueOf(clazz);
		}
		catch (IllegalArgumentException e)
		{
			return article;
		}
	}

	public String getLatexName()
	{
		return toString();
	}

}
