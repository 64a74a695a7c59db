package org.jallerex.richDoc.model;

/**
 * Supplies the href, title and target of an HTML link or image-map area.
 */
public interface IHtmlRefProvider {
	String getHtmlRef();

	String getHtmlTitle();

	String getHtmlTarget();
}
