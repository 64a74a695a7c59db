/*
 * Hyperlink target that holds only an ID, which getID and toString both return; it has no HTML
 * reference and no tooltip, since both return null.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.utils.lang.IdProvider;

/**
 * A special hyperlink target class that preserves IDs.
 * 
 */
public class PreserveIdTarget implements IHyperlinkTarget, IdProvider {

	private String id;
	
	public PreserveIdTarget( String id) {
		this.id = id;
	}
	
	
	public String getHyperlinkText(boolean includeName, String morph, Locale locale) {
		return "??";
	}

	public String getHtmlRef() {
		return null;
	}

	public String getTooltipText() {
		return null;
	}

	
	public String getID() {
		return id;
	}

	public String toString() {
		return id;
	}
}
