/*
 * Abstract hyperlink target whose action comes from a subclass's run method; its link text is the
 * title, which stays null with the no-argument constructor.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

/**
 * A runnable hyperlink target.
 * 
 */
public abstract class RunnableHyperlinkTarget implements Runnable, IHyperlinkTarget {

	private String	title;

	public RunnableHyperlinkTarget() {
	}

	
	/**
	 * Creates target with title
	 */
	public RunnableHyperlinkTarget( String title) {
		this.title = title;
	}
	
	
	public String getHyperlinkText(boolean includeName, String morph, Locale locale) {
		return title;
	}
	
	
	/**
	 * This target has no HTML form, so every call throws.
	 */
	public String getHtmlRef() {
		throw new UnsupportedOperationException();
	}

	public String getTooltipText() {
		return null;
	}
}
