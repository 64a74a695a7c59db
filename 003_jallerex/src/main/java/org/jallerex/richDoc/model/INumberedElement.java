package org.jallerex.richDoc.model;

/**
 * A content element that can carry a number, such as a section, list item or displayed formula.
 */
public interface INumberedElement extends IContentElement {
	boolean hasNumber();

	String getLocalNumber();

	void setLocalNumber(String number);

	String getExistingDecoratedNumber();

	String getNameKey();

	ElementProxyType getType();
}
