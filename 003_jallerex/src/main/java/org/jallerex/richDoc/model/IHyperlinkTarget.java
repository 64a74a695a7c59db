package org.jallerex.richDoc.model;

import java.util.Locale;

/**
 * Something a {@link HyperLink} can point to.
 */
public interface IHyperlinkTarget {
	String getHyperlinkText(boolean includeName, String morph, Locale locale);

	String getHtmlRef();

	String getTooltipText();
}
